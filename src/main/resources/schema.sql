-- Tables of the Security back end, created only when missing so this runs safely on every start.

CREATE TABLE IF NOT EXISTS sys_user (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  username VARCHAR(64) NOT NULL,
  password_hash VARCHAR(255) NOT NULL,
  enabled TINYINT NOT NULL DEFAULT 1,
  created_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  updated_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  UNIQUE KEY uk_sys_user_username (username)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS sys_api_key (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  api_key VARCHAR(128) NOT NULL,
  note VARCHAR(512) NULL,
  enabled TINYINT NOT NULL DEFAULT 0,
  created_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  updated_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  UNIQUE KEY uk_sys_api_key_api_key (api_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS login_log (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  log_code VARCHAR(64) NOT NULL,
  username VARCHAR(255) NULL,
  ip VARCHAR(64) NULL,
  user_agent VARCHAR(1024) NULL,
  request_method VARCHAR(16) NULL,
  request_path VARCHAR(1024) NULL,
  cost_ms INT NULL,
  success TINYINT NOT NULL DEFAULT 0,
  error_code VARCHAR(64) NULL,
  error_message VARCHAR(1024) NULL,
  created_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  KEY idx_login_log_log_code (log_code),
  KEY idx_login_log_created_at (created_at)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS asset (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  asset_code VARCHAR(64) NOT NULL,
  asset_name VARCHAR(255) NULL,
  asset_type VARCHAR(32) NULL,
  asset_address VARCHAR(512) NULL,
  importance VARCHAR(32) NULL,
  asset_status VARCHAR(32) NULL,
  owner VARCHAR(128) NULL,
  department VARCHAR(128) NULL,
  tech_stack VARCHAR(1024) NULL,
  asset_desc TEXT NULL,
  geo_location VARCHAR(255) NULL,
  created_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  updated_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  UNIQUE KEY uk_asset_asset_code (asset_code),
  KEY idx_asset_asset_address (asset_address)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS asset_claim_pool (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  claim_code VARCHAR(64) NOT NULL,
  discovered_type VARCHAR(32) NULL,
  discovered_address VARCHAR(512) NOT NULL,
  discovered_title VARCHAR(512) NULL,
  discovered_ip VARCHAR(255) NULL,
  source_task_code VARCHAR(64) NULL,
  geo_location VARCHAR(255) NULL,
  claimed TINYINT NOT NULL DEFAULT 0,
  claimed_at DATETIME NULL,
  created_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  updated_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  UNIQUE KEY uk_asset_claim_pool_claim_code (claim_code),
  UNIQUE KEY uk_asset_claim_pool_discovered_address (discovered_address),
  KEY idx_asset_claim_pool_claimed (claimed)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS asset_revive_event (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  revive_code VARCHAR(64) NOT NULL,
  asset_code VARCHAR(64) NULL,
  asset_name VARCHAR(255) NULL,
  asset_address VARCHAR(512) NULL,
  asset_status VARCHAR(32) NULL,
  discovered_address VARCHAR(512) NULL,
  source_task_code VARCHAR(64) NULL,
  source_scan_kind VARCHAR(32) NULL,
  status VARCHAR(32) NOT NULL DEFAULT 'PENDING',
  detected_at DATETIME NULL,
  handled_at DATETIME NULL,
  handled_by VARCHAR(128) NULL,
  note VARCHAR(1024) NULL,
  created_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  updated_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  UNIQUE KEY uk_asset_revive_event_revive_code (revive_code),
  KEY idx_asset_revive_event_asset_code (asset_code),
  KEY idx_asset_revive_event_status (status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS ops_asset_log (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  log_code VARCHAR(64) NOT NULL,
  asset_code VARCHAR(128) NULL,
  asset_name VARCHAR(512) NULL,
  action VARCHAR(64) NULL,
  request_method VARCHAR(16) NULL,
  request_path VARCHAR(1024) NULL,
  cost_ms INT NULL,
  success TINYINT NOT NULL DEFAULT 1,
  error_code VARCHAR(64) NULL,
  error_message VARCHAR(1024) NULL,
  detail_json MEDIUMTEXT NULL,
  before_json MEDIUMTEXT NULL,
  after_json MEDIUMTEXT NULL,
  operator VARCHAR(128) NULL,
  created_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  KEY idx_ops_asset_log_log_code (log_code),
  KEY idx_ops_asset_log_asset_code (asset_code),
  KEY idx_ops_asset_log_created_at (created_at)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS alarm_config (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128) NOT NULL,
  channel_type VARCHAR(32) NOT NULL,
  enabled TINYINT NOT NULL DEFAULT 1,
  dingtalk_webhook VARCHAR(1024) NULL,
  dingtalk_secret VARCHAR(255) NULL,
  subscribed_alarm_types TEXT NULL,
  merge_window_minutes INT NULL DEFAULT 60,
  updated_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS alarm_log (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  log_code VARCHAR(64) NOT NULL,
  config_id BIGINT NULL,
  alarm_type VARCHAR(64) NULL,
  content TEXT NULL,
  request_method VARCHAR(16) NULL,
  request_path VARCHAR(1024) NULL,
  cost_ms INT NULL,
  sent_at DATETIME NULL,
  success TINYINT NOT NULL DEFAULT 0,
  error_code VARCHAR(64) NULL,
  error_message VARCHAR(1024) NULL,
  detail_json MEDIUMTEXT NULL,
  response_text MEDIUMTEXT NULL,
  KEY idx_alarm_log_log_code (log_code),
  KEY idx_alarm_log_config_type (config_id, alarm_type),
  KEY idx_alarm_log_sent_at (sent_at)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS risk_item (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  risk_code VARCHAR(64) NOT NULL,
  asset_code VARCHAR(64) NULL,
  risk_type VARCHAR(64) NULL,
  title VARCHAR(512) NULL,
  detail TEXT NULL,
  request_data MEDIUMTEXT NULL,
  response_data MEDIUMTEXT NULL,
  status VARCHAR(32) NOT NULL DEFAULT 'UNHANDLED',
  first_detected_at DATETIME NULL,
  detected_at DATETIME NULL,
  updated_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  UNIQUE KEY uk_risk_item_risk_code (risk_code),
  KEY idx_risk_item_asset_type (asset_code, risk_type),
  KEY idx_risk_item_status (status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS risk_log (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  risk_code VARCHAR(64) NOT NULL,
  from_status VARCHAR(32) NULL,
  to_status VARCHAR(32) NULL,
  operator VARCHAR(128) NULL,
  remark VARCHAR(1024) NULL,
  created_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  KEY idx_risk_log_risk_code (risk_code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS task (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  task_code VARCHAR(64) NOT NULL,
  task_type VARCHAR(32) NOT NULL,
  task_kind VARCHAR(32) NULL,
  task_name VARCHAR(255) NOT NULL,
  enabled TINYINT NOT NULL DEFAULT 1,
  schedule_frequency VARCHAR(32) NULL,
  schedule_time VARCHAR(32) NULL,
  params_json TEXT NULL,
  next_run_at DATETIME NULL,
  last_run_at DATETIME NULL,
  last_status VARCHAR(32) NULL,
  last_summary TEXT NULL,
  created_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  updated_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  UNIQUE KEY uk_task_task_code (task_code),
  KEY idx_task_enabled_next_run (enabled, next_run_at)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS task_run_history (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  event_code VARCHAR(64) NOT NULL,
  task_code VARCHAR(64) NULL,
  task_type VARCHAR(32) NULL,
  status VARCHAR(32) NULL,
  summary TEXT NULL,
  detail_json MEDIUMTEXT NULL,
  started_at DATETIME NULL,
  finished_at DATETIME NULL,
  UNIQUE KEY uk_task_run_history_event_code (event_code),
  KEY idx_task_run_history_task_code (task_code),
  KEY idx_task_run_history_started_at (started_at)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS scan_config (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  config_key VARCHAR(128) NOT NULL,
  config_value TEXT NULL,
  enabled TINYINT NOT NULL DEFAULT 1,
  updated_by VARCHAR(128) NULL,
  updated_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  UNIQUE KEY uk_scan_config_config_key (config_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS cms_fingerprint (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cms_name VARCHAR(255) NOT NULL,
  keyword_header TEXT NULL,
  keyword_title TEXT NULL,
  keyword_body TEXT NULL,
  favicon_hash TEXT NULL,
  enabled TINYINT NOT NULL DEFAULT 1,
  created_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  updated_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  updated_by VARCHAR(128) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS biz_dict_meta (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  dict_code VARCHAR(64) NOT NULL,
  dict_name VARCHAR(128) NULL,
  enabled TINYINT NOT NULL DEFAULT 1,
  remark VARCHAR(512) NULL,
  created_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  updated_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  updated_by VARCHAR(128) NULL,
  UNIQUE KEY uk_biz_dict_meta_dict_code (dict_code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS biz_dict_item (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  dict_code VARCHAR(64) NOT NULL,
  item_code VARCHAR(128) NOT NULL,
  item_name VARCHAR(255) NULL,
  enabled TINYINT NOT NULL DEFAULT 1,
  sort_order INT NOT NULL DEFAULT 0,
  created_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  updated_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  updated_by VARCHAR(128) NULL,
  UNIQUE KEY uk_biz_dict_item_dict_item (dict_code, item_code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS dict_meta (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  dict_code VARCHAR(64) NOT NULL,
  dict_name VARCHAR(128) NULL,
  enabled TINYINT NOT NULL DEFAULT 1,
  updated_by VARCHAR(128) NULL,
  updated_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  UNIQUE KEY uk_dict_meta_dict_code (dict_code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS dict_admin_path (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  path_value VARCHAR(512) NOT NULL,
  rule_text VARCHAR(1024) NULL,
  enabled TINYINT NOT NULL DEFAULT 1,
  created_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  updated_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS dict_sensitive_path (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  path_value VARCHAR(512) NOT NULL,
  rule_text VARCHAR(1024) NULL,
  enabled TINYINT NOT NULL DEFAULT 1,
  created_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  updated_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS dict_high_risk_port (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  port_spec VARCHAR(255) NOT NULL,
  rule_text VARCHAR(1024) NULL,
  enabled TINYINT NOT NULL DEFAULT 1,
  created_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  updated_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS dict_cdn_fingerprint (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  fingerprint_value VARCHAR(512) NOT NULL,
  rule_text VARCHAR(1024) NULL,
  enabled TINYINT NOT NULL DEFAULT 1,
  created_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  updated_at DATETIME NULL DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS dict_subdomain (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  subdomain VARCHAR(512) NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS dict_common_port (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  port_spec VARCHAR(255) NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS dict_item (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;
