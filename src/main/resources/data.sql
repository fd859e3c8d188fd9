-- Seed rows added only when missing: the admin account (password admin123) and the six scan dictionaries.

INSERT INTO sys_user (username, password_hash, enabled, created_at, updated_at)
SELECT 'admin', '$2a$10$yOfVTMGqj3gaDYZkpPZJCOe/hicXAARHQ0W0ELKrvRgVDd5Cn7U1q', 1, NOW(), NOW()
FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM sys_user WHERE username = 'admin');

INSERT INTO dict_meta (dict_code, dict_name, enabled, updated_by, updated_at)
SELECT v.dict_code, v.dict_name, 1, 'system', NOW()
FROM (
  SELECT 'admin_path' AS dict_code, '管理后台路径' AS dict_name
  UNION ALL SELECT 'sensitive_path', '敏感路径'
  UNION ALL SELECT 'high_risk_ports', '高危端口'
  UNION ALL SELECT 'cdn_fingerprint', 'CDN 指纹'
  UNION ALL SELECT 'subdomain', '子域名字典'
  UNION ALL SELECT 'common_ports', '常用端口'
) v
WHERE NOT EXISTS (SELECT 1 FROM dict_meta m WHERE m.dict_code = v.dict_code);
