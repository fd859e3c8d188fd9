/*
 * Resolves an IPv4 address to a location string using a binary database file. init runs once after
 * construction and sets dbFile, the only shared state, which each lookup then reads. lookup
 * delegates to doLookup, which opens the file fresh and binary-searches a fixed index of 7-byte
 * entries. readLocation and readArea then follow redirect modes and decode zero-terminated GBK
 * strings. The combined country and area text goes to GeoLocationFormatter.format, and any failure
 * becomes the unknown marker.
 */
package com.solrerio.qqwry;

import com.solrerio.config.SolrerioProperties;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
/**
 * qqwry.dat 文件查询
 */
public class QqwryService {
  private static final Logger log = LoggerFactory.getLogger(QqwryService.class);
  private static final Charset GBK = Charset.forName("GBK");

  private final SolrerioProperties properties;

  @Value("classpath:qqwry.dat")
  private Resource resource;

  private File dbFile;

  public QqwryService(SolrerioProperties properties) {
    this.properties = properties;
  }

  @PostConstruct
  public void init() throws IOException {
    // 优先从classpath加载
    if (resource.exists()) {
      // The classpath copy takes priority over the configured path. It is copied to a temp file
      // because RandomAccessFile needs a real file on disk, and a classpath resource need not be
      // one.
      dbFile = File.createTempFile("qqwry", ".dat");
      dbFile.deleteOnExit();
      try (InputStream is = resource.getInputStream();
           FileOutputStream fos = new FileOutputStream(dbFile)) {
        is.transferTo(fos);
      }
      log.info("已从classpath加载qqwry.dat到临时文件: {}", dbFile.getAbsolutePath());
      return;
    }

    // 否则从配置路径加载
    if (properties.getQqwry().getFilePath() != null) {
      // dbFile is set even when the file is missing. doLookup checks exists() on every call, so
      // lookups return the unknown marker until the file appears.
      dbFile = new File(properties.getQqwry().getFilePath());
      if (!dbFile.exists()) {
        log.warn("配置的qqwry.dat文件不存在: {}", dbFile.getAbsolutePath());
      } else {
        log.info("使用外部qqwry.dat文件: {}", dbFile.getAbsolutePath());
      }
    } else {
      log.warn("未找到qqwry.dat资源文件且未配置外部路径");
    }
  }

  public String lookup(String ip) {
    // Blank input yields null rather than the marker. Parse or read errors, such as a non-numeric
    // octet, are caught here and become "未知".
    if (ip == null || ip.isBlank()) {
      return null;
    }
    try {
      return doLookup(ip.trim());
    } catch (Exception e) {
      return "未知";
    }
  }

  private String doLookup(String ip) throws IOException {
    if (dbFile == null || !dbFile.exists()) {
      return "未知";
    }

    long ipNum = ipToLong(ip);
    try (RandomAccessFile raf = new RandomAccessFile(dbFile, "r")) {
      // The header holds two little-endian offsets, to the first and last index entries.
      long firstIndex = readUInt32LE(raf, 0);
      long lastIndex = readUInt32LE(raf, 4);

      // Each index entry is 7 bytes: a 4-byte start IP and a 3-byte data offset. First 100 and
      // last 114 give (14 / 7) + 1 = 3 entries.
      long total = (lastIndex - firstIndex) / 7 + 1;
      long low = 0;
      long high = total - 1;
      long recordOffset = -1;

      while (low <= high) {
        long mid = (low + high) >>> 1;
        long indexOffset = firstIndex + mid * 7;
        long startIp = readUInt32LE(raf, indexOffset);
        long dataOffset = readUInt24LE(raf, indexOffset + 4);
        // The end IP of the range is the first 4 bytes of the data record, and the location data
        // follows right after it.
        long endIp = readUInt32LE(raf, dataOffset);

        if (ipNum < startIp) {
          high = mid - 1;
        } else if (ipNum > endIp) {
          low = mid + 1;
        } else {
          recordOffset = dataOffset + 4;
          break;
        }
      }

      if (recordOffset < 0) {
        return "未知";
      }

      Location location = readLocation(raf, recordOffset);
      String country = normalize(location.country);
      String area = normalize(location.area);

      if (country == null && area == null) {
        return "未知";
      } else if (country == null) {
        return GeoLocationFormatter.format(area);
      } else if (area == null) {
        return GeoLocationFormatter.format(country);
      } else {
        return GeoLocationFormatter.format(country + " " + area);
      }
    }
  }

  private Location readLocation(RandomAccessFile raf, long offset) throws IOException {
    // Mode 0x01 redirects the whole record. Mode 0x02 redirects only the country, and the area
    // starts at offset + 4, past 1 mode byte and 3 offset bytes.
    int mode = readUInt8(raf, offset);
    if (mode == 0x01) {
      long redirect = readUInt24LE(raf, offset + 1);
      return readLocation(raf, redirect);
    }
    if (mode == 0x02) {
      long countryOffset = readUInt24LE(raf, offset + 1);
      String country = readStringAt(raf, countryOffset);
      String area = readArea(raf, offset + 4);
      return new Location(country, area);
    }
    String country = readStringAt(raf, offset);
    // readStringAt consumed the zero terminator, so the file pointer now sits at the start of the
    // area.
    String area = readArea(raf, raf.getFilePointer());
    return new Location(country, area);
  }

  private String readArea(RandomAccessFile raf, long offset) throws IOException {
    int mode = readUInt8(raf, offset);
    if (mode == 0x01 || mode == 0x02) {
      long redirect = readUInt24LE(raf, offset + 1);
      // A redirect offset of 0 means the record has no area.
      if (redirect == 0) {
        return null;
      }
      return readStringAt(raf, redirect);
    }
    return readStringAt(raf, offset);
  }

  private String readStringAt(RandomAccessFile raf, long offset) throws IOException {
    raf.seek(offset);
    byte[] buf = new byte[256];
    int i = 0;
    while (i < buf.length) {
      int b = raf.read();
      // Reading stops at a zero byte or end of file (-1), with at most 256 bytes kept. No bytes
      // read yields null.
      if (b <= 0) {
        break;
      }
      buf[i++] = (byte) b;
    }
    if (i == 0) {
      return null;
    }
    return new String(buf, 0, i, GBK);
  }

  private static String normalize(String s) {
    if (s == null) {
      return null;
    }
    String v = s.trim();
    if (v.isEmpty()) {
      return null;
    }
    // Empty values and this one fixed marker string are both treated as absent.
    if (Objects.equals(v, "CZ88.NET")) {
      return null;
    }
    return v;
  }

  private static long ipToLong(String ip) {
    String[] parts = ip.split("\\.");
    if (parts.length != 4) {
      return 0;
    }
    long result = 0;
    for (String part : parts) {
      int v = Integer.parseInt(part);
      result = (result << 8) | (v & 0xFF);
    }
    return result & 0xFFFFFFFFL;
  }

  private static int readUInt8(RandomAccessFile raf, long offset) throws IOException {
    raf.seek(offset);
    return raf.readUnsignedByte();
  }

  private static long readUInt32LE(RandomAccessFile raf, long offset) throws IOException {
    raf.seek(offset);
    long b1 = raf.readUnsignedByte();
    long b2 = raf.readUnsignedByte();
    long b3 = raf.readUnsignedByte();
    long b4 = raf.readUnsignedByte();
    // Bytes 0x78 0x56 0x34 0x12 assemble to 0x12345678.
    return (b4 << 24) | (b3 << 16) | (b2 << 8) | b1;
  }

  private static long readUInt24LE(RandomAccessFile raf, long offset) throws IOException {
    raf.seek(offset);
    long b1 = raf.readUnsignedByte();
    long b2 = raf.readUnsignedByte();
    long b3 = raf.readUnsignedByte();
    return (b3 << 16) | (b2 << 8) | b1;
  }

  private record Location(String country, String area) {
  }
}
