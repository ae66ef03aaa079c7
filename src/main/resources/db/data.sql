-- Settings and configuration rows that the jobs read.
INSERT INTO FND_PROPERTIES (PROPERTY_KEY, PROPERTY_VALUE, PROPERTY_DESCRIPTION) VALUES ('DSGC_CURRENT_ENV', 'DEV', 'current environment');
-- svcgen: the code-generation templates (DSGC_SVCGEN_FILES_HEADER.TMPL_CODE) shown by getCurrentSvcGenBasicInfo
INSERT INTO FND_LOOKUP_TYPES (LOOKUP_ID, LOOKUP_TYPE) VALUES ('SVCGEN_TMPL_LIST', 'SVCGEN_TMPL_LIST');
INSERT INTO FND_LOOKUP_VALUES (LOOKUP_ID, LOOKUP_CODE, MEANING) VALUES ('SVCGEN_TMPL_LIST', 'OSB_SOAP_TMPL', 'OSB SOAP');
INSERT INTO FND_LOOKUP_VALUES (LOOKUP_ID, LOOKUP_CODE, MEANING) VALUES ('SVCGEN_TMPL_LIST', 'OSB_REST_TMPL', 'OSB REST');
INSERT INTO FND_LOOKUP_VALUES (LOOKUP_ID, LOOKUP_CODE, MEANING) VALUES ('SVCGEN_TMPL_LIST', 'OSB_IDE_TMPL', 'OSB IDE');
INSERT INTO FND_LOOKUP_VALUES (LOOKUP_ID, LOOKUP_CODE, MEANING) VALUES ('SVCGEN_TMPL_LIST', 'OSB_RFC_TMPL', 'OSB SAP RFC');
INSERT INTO FND_LOOKUP_VALUES (LOOKUP_ID, LOOKUP_CODE, MEANING) VALUES ('SVCGEN_TMPL_LIST', 'OSB_SA_TMPL', 'OSB Service Account');
-- ess: the service report gathering job (DSGC_LOG_INSTANCE -> RP_SERV_*), every 10 s, run by the daemon's controller TC_ESS_SERV_RPT.
INSERT INTO DSGC_CONTROLLER_CFG (CTLR_CODE, CTLR_NAME, ST_LIMIT, TASK_LIMIT, ST_TIMEOUT, FORCE_WAIT, SLEEP_TIME, LAST_UPDATE_DATE) VALUES ('TC_ESS_SERV_RPT', '服务报表采集', 1, 1, 600000, 'N', 5000, SYSDATE);
INSERT INTO DSGC_CONTROLLER_LOCK (LOCK_OBJ) VALUES ('TC_ESS_SERV_RPT');
INSERT INTO DSGC_ESS_INSTANCE (SJOB_ID, SJOB_CTRLER, SJOB_GROUP, SJOB_CODE, SOUR_CKT, SJOB_CKT, SJOB_INTERVAL, SKIP_OLD, SJOB_TIMEOUT, SJOB_STATUS, SJOB_RETRY_INTERVAL) VALUES ('SERV_RPT', 'TC_ESS_SERV_RPT', 'SERVICE_REPORT', 'SERV_RPT', SYSDATE, SYSDATE, 10000, 'N', 600000, 'W', 60000);
-- Config caches (ConfigCacheStore): CR_REFRESH_OBJECT is the query; ATTRIBUE1 the store type
-- (single_row_map, single_col_set, simple_map, else table), ATTRIBUE2 the search-key columns,
-- ATTRIBUE3 the value column.
INSERT INTO DSGC_CACHE_REFRESH (CR_CODE, CR_NAME, CR_REFRESH_OBJECT, ATTRIBUE1, ATTRIBUE2, ATTRIBUE3) VALUES
('SERVNO_URI_CFG', 'service number by URI and operation', 'select u.ib_uri || ''_'' || u.soap_oper SERV_URI, u.serv_no SERV_NO from DSGC_SERVICES_URI u', 'single_row_map', 'SERV_URI', NULL),
('SERVICE_CFG', 'service URIs', 'select u.serv_no SERV_NO, u.ib_uri SERV_URI from DSGC_SERVICES_URI u', 'table', NULL, NULL),
('LOG_SOA_SERVICE_CFG', 'service logging settings', 'select s.serv_no SERV_NO, s.serv_name SERV_NAME, s.body_store_type BODY_STORE_TYPE, s.biz_resolve BIZ_RESOLVE, s.log_compress LOG_COMPRESS from DSGC_SERVICES s', 'single_row_map', 'SERV_NO', NULL),
('LOG_VALID_RESULT_CFG', 'result checks by service and target system', 'select v.serv_no || '','' || v.to_system VALID_KEY, v.valid_type VALID_TYPE, v.valid_column VALID_COLUMN, v.valid_value VALID_VALUE from DSGC_LOG_VALID_RESULT v', 'single_row_map', 'VALID_KEY', NULL),
('SERVICE_ACCESS_CFG', 'users allowed per service', 'select u.ib_uri || ''_'' || u.soap_oper KEY_URI, u.serv_no SERV_NO, a.access_user ACCESS_USER from DSGC_SERVICES_URI u, DSGC_SERV_ACL a where a.serv_no = u.serv_no', 'single_col_set', 'KEY_URI,SERV_NO', 'ACCESS_USER'),
('SERVICE_ENABLED', 'service enabled by URI and operation', 'select distinct u.ib_uri || ''_'' || u.soap_oper SERV_URI, s.serv_enable SERV_ENABLE from DSGC_SERVICES_URI u, DSGC_SERVICES s where s.serv_no = u.serv_no', 'table', NULL, NULL),
('SHARE_TYPE_CFG', 'service share type by URI and operation', 'select distinct u.ib_uri || ''_'' || u.soap_oper SERV_URI, s.share_type SHARE_TYPE from DSGC_SERVICES_URI u, DSGC_SERVICES s where s.serv_no = u.serv_no', 'table', NULL, NULL),
('BAISC_AUTH_CONFIG', 'basic auth users', 'select user_id UN, user_pd PD from DSGC_USER where user_pd is not null', 'simple_map', 'UN', 'PD'),
('SVC_WARRING_RULE_CFG', 'service warning subscribers', 'select svc_no SVC_NO, user_id USER_ID, biz_fail BIZ_FAIL, error_fail ERROR_FAIL from DSGC_SVC_WARRING_RULE', 'table', NULL, NULL),
('USER_NTY_CFG', 'user notification settings', 'select c.user_id USER_ID, c.mn_way MN_WAY, c.mn_level MN_LEVEL, c.nty_sour NTY_SOUR, u.user_mail USER_MAIL, u.user_phone USER_PHONE, u.we_chat WE_CHAT from DSGC_USER_NTY_CFG c, DSGC_USER u where u.user_id = c.user_id', 'table', NULL, NULL);
-- Notifications (nty, ystar): the per-user send quota cache (SendNtyLimitUtils), the senders' gateway URLs
-- (NoticePush; point them at the real mail/SMS/WeCom gateways), the notice templates (CommentsUtils, {var}
-- placeholders) and the labels of the SLA/API alert figures.
INSERT INTO DSGC_CACHE_REFRESH (CR_CODE, CR_NAME, CR_REFRESH_OBJECT, ATTRIBUE1, ATTRIBUE2, ATTRIBUE3) VALUES
('NTY_USER_CFG', 'notifications per user within 10 minutes', 'select c.user_id USER_CODE, c.nty_limit NTY_LIMIT from DSGC_USER_NTY_CFG c', 'table', NULL, NULL);
INSERT INTO FND_PROPERTIES (PROPERTY_KEY, PROPERTY_VALUE, PROPERTY_DESCRIPTION) VALUES
('MN_NTY_EMAIL_URL', 'http://127.0.0.1:8090/mail', 'mail gateway (form POST mailTo, subject, content, cc, emailOutboxCode)'),
('MN_NTY_SMS_URL', 'http://127.0.0.1:8090/sms', 'SMS gateway (GET phone, content)'),
('MN_NTY_WECHAT_URL', 'http://127.0.0.1:8090/qywx', 'WeCom message/send URL with its token, or a relay'),
('WECHAT_AGENNT_ID', '1000002', 'WeCom agent id');
INSERT INTO FND_LOOKUP_TYPES (LOOKUP_ID, LOOKUP_TYPE) VALUES
('COMMENT_TEMPLATES', 'COMMENT_TEMPLATES'), ('MN_SLA_EXPR_FILEDS', 'MN_SLA_EXPR_FILEDS'), ('MN_ALA_EXPR_FILEDS', 'MN_ALA_EXPR_FILEDS');
INSERT INTO FND_LOOKUP_VALUES (LOOKUP_ID, LOOKUP_CODE, MEANING) VALUES
('COMMENT_TEMPLATES', 'CKEY_MN_0001', '服务{servName}({servNo})发生程序异常'),
('COMMENT_TEMPLATES', 'CKEY_MN_0002', '服务{servName}({servNo})业务返回失败'),
('COMMENT_TEMPLATES', 'CKEY_MN_0003', '服务总线平台服务接口异常通知'),
('COMMENT_TEMPLATES', 'CKEY_MN_0004', '{servName}({servNo})发生{excptCount}次失败'),
('COMMENT_TEMPLATES', 'CKEY_MN_0005', '总线平台检测到服务接口共出现{excptAllCount}次失败！检测时间为：{ntyDate}'),
('COMMENT_TEMPLATES', 'CKEY_MN_0006', '服务{servName}({servNo})触发SLA告警'),
('COMMENT_TEMPLATES', 'CKEY_MN_0007', '告警规则：{ruleName}'),
('COMMENT_TEMPLATES', 'CKEY_MN_0008', '规则说明：{ruleExprDesc}'),
('COMMENT_TEMPLATES', 'CKEY_MN_0009', '统计时段：{ruleSD} 至 {ruleED}'),
('COMMENT_TEMPLATES', 'CKEY_MN_0010', '服务SLA告警通知：{ruleName}'),
('COMMENT_TEMPLATES', 'CKEY_MN_0011', '规则[{ruleName}]在{ruleSD}至{ruleED}期间共有{slaCount}个服务触发SLA告警'),
('COMMENT_TEMPLATES', 'CKEY_MN_0012', 'API{servName}({servNo})触发告警'),
('COMMENT_TEMPLATES', 'CKEY_MN_0013', '告警规则：{ruleName}'),
('COMMENT_TEMPLATES', 'CKEY_MN_0014', '规则说明：{ruleExprDesc}'),
('COMMENT_TEMPLATES', 'CKEY_MN_0015', '统计时段：{ruleSD} 至 {ruleED}'),
('COMMENT_TEMPLATES', 'CKEY_MN_0016', 'API告警通知：{ruleName}'),
('COMMENT_TEMPLATES', 'CKEY_MN_0017', '规则[{ruleName}]在{ruleSD}至{ruleED}期间共有{slaCount}个API触发告警'),
('MN_SLA_EXPR_FILEDS', 'totalCnt', '调用次数'), ('MN_SLA_EXPR_FILEDS', 'totalCntF', '失败次数'),
('MN_SLA_EXPR_FILEDS', 'maxCost', '最大耗时(ms)'), ('MN_SLA_EXPR_FILEDS', 'minCost', '最小耗时(ms)'),
('MN_SLA_EXPR_FILEDS', 'avgCost', '平均耗时(ms)'), ('MN_SLA_EXPR_FILEDS', 'rateF', '失败率(%)'),
('MN_ALA_EXPR_FILEDS', 'totalCnt', '调用次数'), ('MN_ALA_EXPR_FILEDS', 'total2xx', '2xx次数'),
('MN_ALA_EXPR_FILEDS', 'rate2xx', '2xx占比(%)'), ('MN_ALA_EXPR_FILEDS', 'maxCost', '最大耗时(ms)'),
('MN_ALA_EXPR_FILEDS', 'minCost', '最小耗时(ms)'), ('MN_ALA_EXPR_FILEDS', 'avgCost', '平均耗时(ms)');
-- nty: the notification rule controller (DSGC_MN_RULES -> DSGC_MN_NOTICES and the job table DSGC_NTY_JOB) and
-- the sending controller (DSGC_NTY_JOB -> mail, SMS, WeCom, DingTalk -> DSGC_NTY_JOB_HIS), polling every 5 s.
INSERT INTO DSGC_CONTROLLER_CFG (CTLR_CODE, CTLR_NAME, ST_LIMIT, TASK_LIMIT, ST_TIMEOUT, FORCE_WAIT, SLEEP_TIME, LAST_UPDATE_DATE) VALUES
('TC_MY_NTY_JOB', '通知规则', 2, 10, 600000, 'N', 5000, SYSDATE), ('TC_SEND_NTY_JOB', '通知发送', 2, 10, 600000, 'N', 5000, SYSDATE);
INSERT INTO DSGC_CONTROLLER_LOCK (LOCK_OBJ) VALUES ('TC_MY_NTY_JOB'), ('TC_SEND_NTY_JOB');
-- logging: resolver mode 0 (logging/resolver/impl), the response nodes holding return code and message, the codes meaning success
INSERT INTO FND_PROPERTIES (PROPERTY_KEY, PROPERTY_VALUE, PROPERTY_DESCRIPTION) VALUES ('LOGGING_RESOLVER_MODE', '0', 'report resolver mode 0-3');
INSERT INTO FND_PROPERTIES (PROPERTY_KEY, PROPERTY_VALUE, PROPERTY_DESCRIPTION) VALUES ('LOGGING_RES_DFT_RTNCODE', 'rtnCode', 'response node with the return code');
INSERT INTO FND_PROPERTIES (PROPERTY_KEY, PROPERTY_VALUE, PROPERTY_DESCRIPTION) VALUES ('LOGGING_RES_DFT_RTNMSG', 'rtnMsg', 'response node with the return message');
INSERT INTO FND_PROPERTIES (PROPERTY_KEY, PROPERTY_VALUE, PROPERTY_DESCRIPTION) VALUES ('LOGGING_RES_DFT_SUCCESS', '0,S', 'return codes meaning success');
-- logging: business-key columns per service (BUS_COL_NAME COL1..COL10 taken from the element SRC_COL_NAME), read by BizKeyResolver
INSERT INTO DSGC_CACHE_REFRESH (CR_CODE, CR_NAME, CR_REFRESH_OBJECT, ATTRIBUE1, ATTRIBUE2, ATTRIBUE3) VALUES ('LOG_SOA_BIZMAP_CFG', 'business keys by service', 'select b.bus_serv_no BUS_SERV_NO, b.src_col_name SRC_COL_NAME, b.bus_col_name BUS_COL_NAME from DSGC_LOG_BIZMAP b', 'table', NULL, NULL);
-- logging: the report parsing, memory-queue and job controllers the daemon runs (the broker consumers come with their brokers);
-- the update jobs wait SLEEP_TIME after each batch (FORCE_WAIT), so a job row is retried every 2 s, up to 10 times
INSERT INTO DSGC_CONTROLLER_CFG (CTLR_CODE, CTLR_NAME, ST_LIMIT, TASK_LIMIT, ST_TIMEOUT, FORCE_WAIT, SLEEP_TIME, LAST_UPDATE_DATE) VALUES
('TC_LOGGING', '报告日志解析', 2, 10, 60000, 'N', 2000, SYSDATE),
('TC_MQ_RPT_RESOLVER_LOGGING', '报告消息解析', 1, 1, 60000, 'N', 500, SYSDATE),
('TC_MQ_INST_RES_LOGGING', '实例响应更新', 1, 1, 60000, 'N', 500, SYSDATE),
('TC_MQ_BIZKEY_RESOLVER', '业务关键字解析', 1, 1, 60000, 'N', 500, SYSDATE),
('TC_MQ_DAG_LOGGING', '网关日志', 1, 1, 60000, 'N', 500, SYSDATE),
('TC_UPDINSTJOB', '实例更新任务', 1, 10, 60000, 'Y', 2000, SYSDATE),
('TC_UPDOBJOB', '出站更新任务', 1, 10, 60000, 'Y', 2000, SYSDATE),
('TC_RETRYJOB', '服务重试任务', 1, 10, 60000, 'N', 2000, SYSDATE),
('TC_BIZKEY_RESOLVER_JOB', '业务关键字任务', 1, 10, 60000, 'N', 2000, SYSDATE);
INSERT INTO DSGC_CONTROLLER_LOCK (LOCK_OBJ) VALUES ('TC_LOGGING'), ('TC_UPDINSTJOB'), ('TC_UPDOBJOB'), ('TC_RETRYJOB'), ('TC_BIZKEY_RESOLVER_JOB');
