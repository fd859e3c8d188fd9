/*
 * Holds the application's own settings under the solrerio prefix in five nested groups, each with
 * its own defaults. Spring Boot binds kebab-case keys through the getters and setters, for example
 * solrerio.auth.token-ttl-seconds to Auth.tokenTtlSeconds.
 */
package com.solrerio.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from solrerio.* keys. Each nested group starts initialised, so getters return null only
 * if a setter was given null.
 */
@ConfigurationProperties(prefix = "solrerio")
public class SolrerioProperties {

    /**
     * Groups are created eagerly, so binding fills existing objects and any group left out of
     * configuration keeps its field defaults.
     */
    private BizId bizId = new BizId();
    private Dicts dicts = new Dicts();
    private Qqwry qqwry = new Qqwry();
    private Auth auth = new Auth();
    private Alarm alarm = new Alarm();

    public BizId getBizId() {
        return bizId;
    }

    public void setBizId(BizId bizId) {
        this.bizId = bizId;
    }

    public Dicts getDicts() {
        return dicts;
    }

    public void setDicts(Dicts dicts) {
        this.dicts = dicts;
    }

    public Qqwry getQqwry() {
        return qqwry;
    }

    public void setQqwry(Qqwry qqwry) {
        this.qqwry = qqwry;
    }

    public Auth getAuth() {
        return auth;
    }

    public void setAuth(Auth auth) {
        this.auth = auth;
    }

    public Alarm getAlarm() {
        return alarm;
    }

    public void setAlarm(Alarm alarm) {
        this.alarm = alarm;
    }

    public static class BizId {
        /**
         * Length of a random suffix; stays 4 when solrerio.biz-id.random-suffix-length is unset.
         */
        private int randomSuffixLength = 4;

        public int getRandomSuffixLength() {
            return randomSuffixLength;
        }

        public void setRandomSuffixLength(int randomSuffixLength) {
            this.randomSuffixLength = randomSuffixLength;
        }
    }

    public static class Dicts {
        /**
         * Default ../dicts is a relative path; set solrerio.dicts.root-path to override it.
         */
        private String rootPath = "../dicts";

        public String getRootPath() {
            return rootPath;
        }

        public void setRootPath(String rootPath) {
            this.rootPath = rootPath;
        }
    }

    public static class Qqwry {
        /**
         * No default: stays null unless solrerio.qqwry.file-path is set, so readers must handle
         * null.
         */
        private String filePath = null;

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }
    }

    /**
     * Token lifetimes in seconds: the defaults work out to 24*3600 = 86400 for normal tokens and
     * 6*3600 = 21600 for dashboard tokens.
     */
    public static class Auth {
        // 默认 24 小时
        private long tokenTtlSeconds = 24L * 60L * 60L;
        // 大屏 Token 默认 6 小时
        private long dashboardTokenTtlSeconds = 6L * 60L * 60L;

        public long getTokenTtlSeconds() {
            return tokenTtlSeconds;
        }

        /**
         * Values are stored as given; the unit is seconds, not milliseconds.
         */
        public void setTokenTtlSeconds(long tokenTtlSeconds) {
            this.tokenTtlSeconds = tokenTtlSeconds;
        }

        public long getDashboardTokenTtlSeconds() {
            return dashboardTokenTtlSeconds;
        }

        public void setDashboardTokenTtlSeconds(long dashboardTokenTtlSeconds) {
            this.dashboardTokenTtlSeconds = dashboardTokenTtlSeconds;
        }
    }

    /**
     * Both alarm values default to empty strings rather than null.
     */
    public static class Alarm {
        private String dingtalkWebhook = "";
        private String dingtalkSecret = "";

        public String getDingtalkWebhook() {
            return dingtalkWebhook;
        }

        public void setDingtalkWebhook(String dingtalkWebhook) {
            this.dingtalkWebhook = dingtalkWebhook;
        }

        public String getDingtalkSecret() {
            return dingtalkSecret;
        }

        public void setDingtalkSecret(String dingtalkSecret) {
            this.dingtalkSecret = dingtalkSecret;
        }
    }
}
