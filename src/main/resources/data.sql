INSERT INTO ORGANIZATION VALUES (1, 'Default Organization', 'default', 30, 1, 999999), (2, 'Acme', 'acme', 30, 1000000, 1999999);
INSERT INTO USERS VALUES
  (1, 1, 'admin', '8c6976e5b5410415bde908bd4dee15dfb167a9c873fc4bb8a81f6f2ab448a918', FALSE, NULL),
  (2, 1, 'guest', '84983c60f7daadc1cb8698621f802c0d9f9a3c3c295c810748fb048115c186ec', FALSE, NULL),
  (1000001, 2, 'admin', '822b33ad87c148a0a20a5ba7cd5ebcaa68d36a18e7aad165554903f52ca82757', FALSE, NULL);
INSERT INTO RESOURCES VALUES
  (1, 1, 'linux-web', 'linux-web.example.test', 'Linux', 'ssh', 22, '$', '#'),
  (2, 1, 'mac-build', 'mac-build.example.test', 'Mac', 'ssh', 2222, '%', '#'),
  (1000001, 2, 'acme-db', 'acme-db.example.test', 'Linux', 'telnet', 23, '$', '#');
INSERT INTO ACCOUNTS VALUES (1, 1, 'root', 1), (2, 1, 'webadmin', 1), (3, 2, 'builder', 1), (4, 2, 'deploy', 1), (1000001, 1000001, 'dba', 1000001);
INSERT INTO PASSWORDS VALUES (1, 1, 'R00t-Pass!1'), (2, 2, 'W3b-Admin!2'), (3, 3, 'Bu1lder!3'), (4, 4, 'D3ploy!4'), (1000001, 1000001, 'Dba-Acme!5');
INSERT INTO SHARED_ACCOUNTS VALUES (3, 2, 'readonly');
INSERT INTO REMOTE_SYNC VALUES (1, 1, 2, '400', FALSE, '$'), (2, 3, 3, '400', TRUE, '%'), (1000001, 1000001, 1000001, '400', FALSE, '$');
INSERT INTO SETTINGS VALUES ('AUTOLOGONHELPER', 'false'), ('SAS_START_ID', '1'), ('SAS_END_ID', '999999'),
  ('PROXY_DIRECT', 'true'), ('PROXY_HOST', ''), ('PROXY_PORT', '80'), ('PROXY_USERNAME', ''), ('PROXY_PASSWORD', '');
INSERT INTO REPORT_TABLES VALUES ('resources'), ('accounts'), ('audit');
INSERT INTO SEGREGATED_TABLES VALUES ('RESOURCES', 'RESOURCE_ID'), ('ACCOUNTS', 'ACCOUNT_ID');
