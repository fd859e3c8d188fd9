/*
 * Converts raw location text into a short "region place" string built from its first two parts.
 * Prefixed "CN/" and "INTL/" strings are split on slashes and used as given. Whitespace-separated
 * text has a single suffix character stripped through the two regex patterns, but only when the
 * first part is a name in CHINA_PROVINCES. Empty or unusable input becomes the unknown marker
 * "未知". extractProvince reuses format for unprefixed input and takes the first token of the
 * result. All state is static and filled once in the static block.
 */
package com.solrerio.qqwry;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * IP地址信息格式化工具类
 * 
 * 负责将各种格式的IP地址信息转换为统一的"省份 城市"格式
 * 支持多种地址格式的识别和转换，包括：
 * - 纯地址字符串（无前缀，以空白分隔）
 * - 带前缀的编码格式（CN/、INTL/）
 * 
 */
public class GeoLocationFormatter {
    
    // 有效的中国省份简称列表
    private static final Set<String> CHINA_PROVINCES = new HashSet<>();
    
    // 省份名称提取正则表达式
    private static final Pattern PROVINCE_PATTERN = Pattern.compile("^(.+?)[省市区市]$");
    
    // 城市名称提取正则表达式
    private static final Pattern CITY_PATTERN = Pattern.compile("^(.+?)[市州区县盟]$");
    
    // 初始化省份列表
    static {
        // Lookups compare against these names exactly. The normalizers therefore have to strip
        // suffixes before a membership test can succeed.
        CHINA_PROVINCES.add("北京");
        CHINA_PROVINCES.add("天津");
        CHINA_PROVINCES.add("河北");
        CHINA_PROVINCES.add("山西");
        CHINA_PROVINCES.add("内蒙古");
        CHINA_PROVINCES.add("辽宁");
        CHINA_PROVINCES.add("吉林");
        CHINA_PROVINCES.add("黑龙江");
        CHINA_PROVINCES.add("上海");
        CHINA_PROVINCES.add("江苏");
        CHINA_PROVINCES.add("浙江");
        CHINA_PROVINCES.add("安徽");
        CHINA_PROVINCES.add("福建");
        CHINA_PROVINCES.add("江西");
        CHINA_PROVINCES.add("山东");
        CHINA_PROVINCES.add("河南");
        CHINA_PROVINCES.add("湖北");
        CHINA_PROVINCES.add("湖南");
        CHINA_PROVINCES.add("广东");
        CHINA_PROVINCES.add("广西");
        CHINA_PROVINCES.add("海南");
        CHINA_PROVINCES.add("重庆");
        CHINA_PROVINCES.add("四川");
        CHINA_PROVINCES.add("贵州");
        CHINA_PROVINCES.add("云南");
        CHINA_PROVINCES.add("西藏");
        CHINA_PROVINCES.add("陕西");
        CHINA_PROVINCES.add("甘肃");
        CHINA_PROVINCES.add("青海");
        CHINA_PROVINCES.add("宁夏");
        CHINA_PROVINCES.add("新疆");
        CHINA_PROVINCES.add("台湾");
        CHINA_PROVINCES.add("香港");
        CHINA_PROVINCES.add("澳门");
    }
    
    /**
     * 格式化地址信息
     * 将各种格式的地址信息转换为统一的"省份 城市"格式
     * 
     * 支持格式：
     * 1. 省份 城市（以空白分隔） -> 省份 城市（去除后缀）
     * 2. CN/省份/城市 -> 省份 城市
     * 3. INTL/国家/地区 -> 国家 地区
     * 4. 单个名称 -> 可识别的省份名称，否则原样返回
     * 
     * @param rawLocation 原始地址信息
     * @return 格式化后的地址信息（省份 城市），为空时返回"未知"，无法识别的省份返回原始的前两部分
     */
    public static String format(String rawLocation) {
        if (rawLocation == null || rawLocation.trim().isEmpty()) {
            return "未知";
        }
        
        String trimmed = rawLocation.trim();
        
        // 处理带前缀的编码格式 
        if (trimmed.startsWith("CN/")) {
            // "CN/" alone splits to just ["CN"], which gives an empty province and the unknown
            // marker. In "CN/广东/" the trailing empty part is dropped, so the province is returned
            // by itself. The prefixed branches never strip suffixes.
            String[] parts = trimmed.split("/");
            String province = parts.length > 1 ? parts[1].trim() : "";
            String city = parts.length > 2 ? parts[2].trim() : "";
            if (province.isEmpty() || city.isEmpty()) {
                return province.isEmpty() ? "未知" : province;
            }
            return province + " " + city;
        }
        
        if (trimmed.startsWith("INTL/")) {
            String[] parts = trimmed.split("/");
            String country = parts.length > 1 ? parts[1].trim() : "";
            String region = parts.length > 2 ? parts[2].trim() : "";
            if (country.isEmpty() || region.isEmpty()) {
                return country.isEmpty() ? "未知" : country;
            }
            return country + " " + region;
        }
        
        // 处理特殊值
        if ("未知".equals(trimmed)) {
            return "未知";
        }
        
        // 尝试解析并识别省市格式
        String[] parts = trimmed.split("[\\s\\t]+");
        if (parts.length == 0) {
            return "未知";
        }
        
        // 如果只有一个部分，尝试识别是否为省份
        if (parts.length == 1) {
            String part = parts[0];
            // The stripped candidate is returned only if it is a known name. Otherwise the
            // original text is returned, not the stripped one.
            String provinceCandidate = normalizeProvinceName(part);
            if (CHINA_PROVINCES.contains(provinceCandidate)) {
                return provinceCandidate;
            }
            // 否则原样返回
            return part;
        }
        
        // 至少两个部分，标准格式：省 市
        String provincePart = normalizeProvinceName(parts[0]);
        String cityPart = normalizeCityName(parts[1]);
        
        // 验证是否为有效的中国省份
        if (CHINA_PROVINCES.contains(provincePart)) {
            return provincePart + " " + cityPart;
        }
        
        // 如果无法识别，返回原始的标准格式
        return parts[0] + " " + parts[1];
    }
    
    /**
     * 规范化省份名称
     * 移除省、市等后缀
     * 
     * @param provinceName 原始省份名称
     * @return 规范化后的省份名称
     */
    private static String normalizeProvinceName(String provinceName) {
        if (provinceName == null || provinceName.isEmpty()) {
            return "";
        }
        
        // 特殊处理：已知的中国省份不做后缀移除
        if (CHINA_PROVINCES.contains(provinceName)) {
            return provinceName;
        }
        
        Matcher matcher = PROVINCE_PATTERN.matcher(provinceName);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return provinceName;
    }
    
    /**
     * 规范化城市名称
     * 移除市、州等后缀
     * 
     * @param cityName 原始城市名称
     * @return 规范化后的城市名称
     */
    private static String normalizeCityName(String cityName) {
        if (cityName == null || cityName.isEmpty()) {
            return "";
        }
        
        Matcher matcher = CITY_PATTERN.matcher(cityName);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return cityName;
    }
    
    /**
     * 从地址信息中提取省份名称
     * 
     * @param location 地址信息（可以是原始信息或已格式化的信息）
     * @return 省份名称，如果无法识别返回"未知"
     */
    public static String extractProvince(String location) {
        // The marker is compared before trimming, so " 未知 " goes on to format, which trims it and
        // still returns the marker.
        if (location == null || location.trim().isEmpty() || "未知".equals(location)) {
            return "未知";
        }
        
        String trimmed = location.trim();
        
        // 处理带前缀的编码格式
        if (trimmed.startsWith("CN/")) {
            String[] parts = trimmed.split("/");
            String province = parts.length > 1 ? parts[1].trim() : "";
            // Unlike format, this branch also strips a suffix from the province.
            return province.isEmpty() ? "未知" : normalizeProvinceName(province);
        }
        
        if (trimmed.startsWith("INTL/")) {
            String[] parts = trimmed.split("/");
            String country = parts.length > 1 ? parts[1].trim() : "";
            return country.isEmpty() ? "未知" : country;
        }
        
        // 尝试解析已格式化信息的省份部分
        String formatted = format(location);
        String[] parts = formatted.split(" ");
        
        if (parts.length > 0) {
            return parts[0]; // 返回省份部分
        }
        
        return formatted;
    }
}
