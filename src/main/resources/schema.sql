-- Tables of the frontend (MariaDB / MySQL). Loaded by scripts/db.sh into the `frontend` database.

-- == section A: ConfigFarm, ConfigPop, ConfigDomain, ConfigStation, ConfigCodecProfiles, ConfigFeature, StateDialog, StateRegistration ==

-- Farms: the farm's own region and addresses. The farm's other regions are its ConfigPop rows.
CREATE TABLE ConfigFarm (
    farmId           BIGINT       NOT NULL AUTO_INCREMENT,
    farmUid          VARCHAR(50)  NOT NULL,
    region           VARCHAR(50)  NOT NULL DEFAULT '',
    coreVip          VARCHAR(255) NULL,
    beVip            VARCHAR(255) NULL,
    feVip            VARCHAR(255) NULL,
    outboundProxy    VARCHAR(255) NULL,
    stationRegistrar VARCHAR(255) NULL,
    dataCenter       INT          NOT NULL DEFAULT 0,
    PRIMARY KEY (farmId),
    UNIQUE KEY uk_ConfigFarm_farmUid (farmUid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- POPs: one row per further region of a farm (popUid is only used to delete).
CREATE TABLE ConfigPop (
    popId            BIGINT       NOT NULL AUTO_INCREMENT,
    popUid           VARCHAR(50)  NULL,
    farmId           BIGINT       NOT NULL,
    region           VARCHAR(50)  NOT NULL,
    coreVip          VARCHAR(255) NULL,
    feVip            VARCHAR(255) NULL,
    beVip            VARCHAR(255) NULL,
    outboundProxy    VARCHAR(255) NULL,
    stationRegistrar VARCHAR(255) NULL,
    PRIMARY KEY (popId),
    KEY k_ConfigPop_farmId_region (farmId, region),
    KEY k_ConfigPop_outboundProxy (outboundProxy),
    KEY k_ConfigPop_popUid (popUid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Domains. type 1: also served by the POPs (forwarded), 0: local only (the default).
CREATE TABLE ConfigDomain (
    domainId   BIGINT        NOT NULL AUTO_INCREMENT,
    domainUid  VARCHAR(50)   NOT NULL,
    farmId     BIGINT        NOT NULL,
    name       VARCHAR(255)  NULL,
    vccUrl     VARCHAR(1024) NULL,
    status     INT           NOT NULL DEFAULT 0,
    language   INT           NOT NULL DEFAULT 0,
    timeZone   VARCHAR(64)   NULL,
    type       INT           NOT NULL DEFAULT 0,
    PRIMARY KEY (domainId),
    UNIQUE KEY uk_ConfigDomain_domainUid (domainUid),
    KEY k_ConfigDomain_farmId (farmId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Stations. type 1: gateway, 2: pstn, 3: softphone. username (the SIP username) and codecId
-- (ConfigCodecProfiles.codecId) are NULL when the station has none.
CREATE TABLE ConfigStation (
    stationId     BIGINT        NOT NULL AUTO_INCREMENT,
    stationUid    VARCHAR(50)   NOT NULL,
    domainId      BIGINT        NOT NULL,
    username      BIGINT        NULL,
    ha1           VARCHAR(255)  NULL,
    password      VARCHAR(255)  NULL,
    type          INT           NOT NULL DEFAULT 0,
    uri           VARCHAR(1024) NULL,
    number        VARCHAR(50)   NULL,
    codecId       BIGINT        NULL,
    primaryRegion VARCHAR(50)   NULL,
    backupRegion  VARCHAR(50)   NULL,
    PRIMARY KEY (stationId),
    UNIQUE KEY uk_ConfigStation_stationUid (stationUid),
    KEY k_ConfigStation_domainId (domainId),
    KEY k_ConfigStation_username (username),
    KEY k_ConfigStation_number (number)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Codec profiles. codecId must stay the first column: ConfigCodecProfilesTable.getCodecId reads
-- the first column of SELECT *.
CREATE TABLE ConfigCodecProfiles (
    codecId   BIGINT       NOT NULL AUTO_INCREMENT,
    codecUid  VARCHAR(50)  NOT NULL,
    flag      INT          NULL DEFAULT 0,
    codecs    VARCHAR(255) NULL,
    ptime     INT          NULL DEFAULT 0,
    ptype     INT          NULL DEFAULT 0,
    PRIMARY KEY (codecId),
    UNIQUE KEY uk_ConfigCodecProfiles_codecUid (codecUid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Feature switches. A _TOALL feature is stored with domainUid '0'.
CREATE TABLE ConfigFeature (
    domainUid     VARCHAR(50) NOT NULL,
    feature       VARCHAR(64) NOT NULL,
    featureStatus INT         NOT NULL DEFAULT 0,
    PRIMARY KEY (domainUid, feature),
    KEY k_ConfigFeature_feature (feature)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Call legs reported by FreeSWITCH. ipv4 and contactHost hold Guava-packed IPv4 addresses
-- (signed: negative from 128.0.0.0 up). The newest row is chosen by rowTime alone, and the early
-- and confirmed rows of one call arrive within the same second, hence microseconds.
CREATE TABLE StateDialog (
    dialogId      BIGINT       NOT NULL AUTO_INCREMENT,
    stationId     BIGINT       NOT NULL DEFAULT 0,
    ipv4          INT          NOT NULL DEFAULT 0,
    hostname      VARCHAR(255) NULL,
    callId        VARCHAR(255) NULL,
    vccCallId     VARCHAR(255) NULL,
    uuid          VARCHAR(255) NULL,
    bridgeUuid    VARCHAR(255) NULL,
    haUuid        VARCHAR(255) NULL,
    sipToUser     VARCHAR(255) NULL,
    toTag         VARCHAR(255) NULL,
    fromTag       VARCHAR(255) NULL,
    providerId    BIGINT       NOT NULL DEFAULT 0,
    state         INT          NOT NULL DEFAULT 0,
    direction     INT          NOT NULL DEFAULT 0,
    contact       VARCHAR(255) NULL,
    contactHost   INT          NOT NULL DEFAULT 0,
    bridged       INT          NOT NULL DEFAULT 0,
    vccRecordInfo TEXT         NULL,
    domainUid     VARCHAR(255) NULL,
    userUid       VARCHAR(255) NULL,
    eventId       VARCHAR(255) NULL,
    monitorUuid   VARCHAR(255) NULL,
    monitorMode   INT          NOT NULL DEFAULT 0,
    region        VARCHAR(50)  NULL,
    rowTime       DATETIME(6)  NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
    PRIMARY KEY (dialogId),
    KEY k_StateDialog_uuid (uuid),
    KEY k_StateDialog_callId (callId),
    KEY k_StateDialog_vccCallId (vccCallId),
    KEY k_StateDialog_bridgeUuid (bridgeUuid),
    KEY k_StateDialog_haUuid (haUuid),
    KEY k_StateDialog_monitorUuid (monitorUuid),
    KEY k_StateDialog_sipToUser (sipToUser),
    KEY k_StateDialog_ipv4 (ipv4),
    KEY k_StateDialog_rowTime (rowTime)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Station registrations. ip and uacIp hold Guava-packed IPv4 addresses (signed INT); the newest
-- contact is chosen by rowTime.
CREATE TABLE StateRegistration (
    stationId BIGINT        NOT NULL,
    username  BIGINT        NOT NULL,
    contact   VARCHAR(1024) NULL,
    expires   INT           NOT NULL DEFAULT 0,
    ip        INT           NOT NULL DEFAULT 0,
    port      INT           NOT NULL DEFAULT 0,
    uacIp     INT           NOT NULL DEFAULT 0,
    uacPort   INT           NOT NULL DEFAULT 0,
    rowTime   DATETIME(6)   NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
    KEY k_StateRegistration_stationId (stationId, rowTime),
    KEY k_StateRegistration_username (username)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- == section B: ConfigUser, ConfigNumber, ConfigSipProviders, ConfigSipProviderErrorCodes, ConfigSound, StateConference, StateConferenceMember ==

-- Users of a domain. domainId is ConfigDomain.domainId; userUid is the id the API uses.
CREATE TABLE ConfigUser (
  userId      BIGINT       NOT NULL AUTO_INCREMENT,
  userUid     VARCHAR(50)  NOT NULL,
  domainId    BIGINT       NOT NULL,
  firstName   VARCHAR(250) NULL,
  lastName    VARCHAR(250) NULL,
  type        INT          NOT NULL DEFAULT 0,
  PRIMARY KEY (userId),
  UNIQUE KEY uk_ConfigUser_userUid (userUid),
  KEY ix_ConfigUser_domainId (domainId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Numbers of a user. userId is ConfigUser.userId; numberUid is the id the API uses.
CREATE TABLE ConfigNumber (
  numberId    BIGINT       NOT NULL AUTO_INCREMENT,
  numberUid   VARCHAR(50)  NOT NULL,
  userId      BIGINT       NOT NULL,
  number      VARCHAR(64)  NULL,
  intlCode    INT          NOT NULL DEFAULT 0,
  countryCode INT          NOT NULL DEFAULT 0,
  areaCode    INT          NOT NULL DEFAULT 0,
  PRIMARY KEY (numberId),
  UNIQUE KEY uk_ConfigNumber_numberUid (numberUid),
  KEY ix_ConfigNumber_userId (userId),
  KEY ix_ConfigNumber_number (number)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SIP providers. providerUid is the id the API uses; codecId is ConfigCodecProfiles.codecId;
-- StateDialog.providerId refers to providerId.
CREATE TABLE ConfigSipProviders (
  providerId   BIGINT       NOT NULL AUTO_INCREMENT,
  providerUid  VARCHAR(50)  NOT NULL,
  name         VARCHAR(50)  NOT NULL,
  flags        VARCHAR(255) NULL,
  fromUser     VARCHAR(255) NULL,
  fromDomain   VARCHAR(255) NULL,
  toDomain     VARCHAR(255) NULL,
  codecId      BIGINT       NULL,
  inboundDelay INT          NULL DEFAULT 0,
  PRIMARY KEY (providerId),
  UNIQUE KEY uk_ConfigSipProviders_providerUid (providerUid),
  KEY ix_ConfigSipProviders_name (name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The result string (VCC code) of a SIP code. providerId is ConfigSipProviders.providerId.
CREATE TABLE ConfigSipProviderErrorCodes (
  sipCode      INT          NOT NULL,
  resultString VARCHAR(255) NULL,
  providerId   BIGINT       NULL,
  PRIMARY KEY (sipCode)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Sounds of a domain. domainId is ConfigDomain.domainId; soundUid is the id the API uses.
CREATE TABLE ConfigSound (
  soundId     BIGINT        NOT NULL AUTO_INCREMENT,
  soundUid    VARCHAR(50)   NOT NULL,
  domainId    BIGINT        NOT NULL,
  type        VARCHAR(50)   NOT NULL,
  path        VARCHAR(1024) NOT NULL,
  PRIMARY KEY (soundId),
  UNIQUE KEY uk_ConfigSound_soundUid (soundUid),
  KEY ix_ConfigSound_domainId (domainId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Conferences. domainId is ConfigDomain.domainId. ipv4 (packed as a signed INT, 0 = unknown) and
-- inboundUuid are written by the media side.
CREATE TABLE StateConference (
  conferenceId  BIGINT        NOT NULL AUTO_INCREMENT,
  conferenceUid VARCHAR(255)  NOT NULL,
  domainId      BIGINT        NOT NULL,
  ipv4          INT           NULL DEFAULT 0,
  inboundUuid   VARCHAR(64)   NULL,
  region        VARCHAR(64)   NULL,
  eventId       VARCHAR(255)  NULL,
  vccRecordInfo VARCHAR(1024) NULL,
  PRIMARY KEY (conferenceId),
  UNIQUE KEY uk_StateConference_conferenceUid (conferenceUid),
  KEY ix_StateConference_domainId (domainId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Members of a conference, written by the media side. id is the FreeSWITCH member id,
-- uuid the member's channel uuid, callId its call id.
CREATE TABLE StateConferenceMember (
  conferenceUid VARCHAR(255) NOT NULL,
  id            INT          NOT NULL,
  uuid          VARCHAR(64)  NULL,
  callId        VARCHAR(255) NULL,
  PRIMARY KEY (conferenceUid, id),
  KEY ix_StateConferenceMember_uuid (uuid),
  KEY ix_StateConferenceMember_callId (callId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
