-- The project's tables that its SQL reads and writes, with only the columns that SQL uses.
CREATE TABLE t_hpdi_bizdata (
    fid BIGINT PRIMARY KEY,
    fbizdatacode VARCHAR(100),
    fbizdatastatus VARCHAR(10),
    fapplyno VARCHAR(100),
    fsubmission VARCHAR(10)
);
CREATE TABLE t_hpdi_bizdataoperatehis (
    fid BIGINT PRIMARY KEY,
    fbizitemid BIGINT,
    fcurrentbizdatacode VARCHAR(100),
    foperatebizdatacode VARCHAR(100),
    fbeforupdatedate TIMESTAMP,
    fafterupdatedate TIMESTAMP,
    foperatetype VARCHAR(10),
    foperater BIGINT,
    foperatetime TIMESTAMP
);
CREATE TABLE t_hpdi_bizdatabillent (
    fentryid BIGINT PRIMARY KEY,
    fbizitemid BIGINT,
    fvalue VARCHAR(255),
    feffectivedate TIMESTAMP,
    fexpirydate TIMESTAMP,
    fbizdatacode VARCHAR(100)
);
CREATE TABLE t_hpdi_bizdatabilldetail (
    fentryid BIGINT
);
CREATE TABLE t_hpdi_bizdatarelation (
    fbizdatacode VARCHAR(100),
    fbillno VARCHAR(100)
);
CREATE TABLE t_hpdi_taskruleent (
    fentryid BIGINT PRIMARY KEY,
    fpayrollactgid BIGINT,
    fcollaruleid BIGINT,
    fbiztypeid BIGINT,
    fcollaruletype VARCHAR(100)
);
CREATE TABLE t_hpdi_triggercolla (
    fid BIGINT PRIMARY KEY,
    fentityobjectid VARCHAR(100),
    fbizappid VARCHAR(100)
);
CREATE TABLE t_hpdi_payrollact (
    fid BIGINT PRIMARY KEY,
    fbizappid VARCHAR(100)
);
CREATE TABLE t_hpdi_payrollactent (
    fid BIGINT,
    ftriggercollaid BIGINT
);
CREATE TABLE t_hpdi_payrollactgtpl (
    fid BIGINT PRIMARY KEY,
    fbizappid VARCHAR(100)
);
CREATE TABLE t_hpdi_payrollactgtplent (
    fid BIGINT,
    fpayrollactid BIGINT
);
CREATE TABLE t_hpdi_subapisetotdetail (
    fdetailid BIGINT PRIMARY KEY,
    fapifieldname VARCHAR(255)
);
CREATE TABLE t_hpdi_subapisetotdetail_l (
    fpkid VARCHAR(36) PRIMARY KEY,
    fdetailid BIGINT,
    flocaleid VARCHAR(20),
    fapifieldname VARCHAR(255)
);
CREATE TABLE t_hpdi_subapisetindetail (
    fdetailid BIGINT PRIMARY KEY,
    ffieldname VARCHAR(255)
);
CREATE TABLE t_hpdi_subapisetindetail_l (
    fpkid VARCHAR(36) PRIMARY KEY,
    fdetailid BIGINT,
    flocaleid VARCHAR(20),
    ffieldname VARCHAR(255)
);
CREATE TABLE t_hpdi_fieldrule (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fsceneid BIGINT,
    forgid BIGINT,
    fname VARCHAR(255),
    fsimplename VARCHAR(255),
    fdescription VARCHAR(512),
    fpayrollactid BIGINT,
    ftriggercollaid BIGINT,
    fpolicyid BIGINT,
    fentrytype VARCHAR(10),
    ffieldkey VARCHAR(100),
    ffieldname VARCHAR(255),
    fstatus VARCHAR(10),
    fenable VARCHAR(10),
    fctrlstrategy VARCHAR(10),
    fcreateorgid BIGINT,
    fuseorgid BIGINT,
    fcreatorid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fdisablerid BIGINT,
    fdisabledate TIMESTAMP,
    fmasterid BIGINT
);
CREATE TABLE t_hpdi_fieldrule_l (
    fpkid VARCHAR(36) PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255),
    fsimplename VARCHAR(255),
    fdescription VARCHAR(512),
    ffieldname VARCHAR(255)
);
CREATE TABLE t_hpdi_fieldrule_u (
    fdataid BIGINT,
    fcreateorgid BIGINT,
    fuseorgid BIGINT
);
CREATE TABLE t_hpdi_fieldruleusereg (
    fuseorgid BIGINT,
    fdataid BIGINT,
    fcreateorgid BIGINT,
    fadminorgid BIGINT,
    fctrlstrategy VARCHAR(10),
    fisassign VARCHAR(10),
    fassignorgid BIGINT,
    fmasterid BIGINT
);
CREATE TABLE t_hpdi_collarulesal (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fcreatorid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fenable VARCHAR(10),
    fstatus VARCHAR(10),
    fdisablerid BIGINT,
    fdisabledate TIMESTAMP,
    findex INT,
    fissyspreset VARCHAR(10),
    fmasterid BIGINT,
    forgid BIGINT,
    fuseorgid BIGINT,
    fcreateorgid BIGINT,
    fctrlstrategy VARCHAR(10),
    fpayrollactgtplid BIGINT,
    fmsgsubscriberid BIGINT,
    fname VARCHAR(255),
    fsimplename VARCHAR(255),
    fdescription VARCHAR(512),
    fsourcedataid BIGINT,
    fbitindex INT,
    fsourcebitindex INT,
    fsceneid BIGINT,
    fpolicyid BIGINT,
    fismodify VARCHAR(10),
    fboid BIGINT,
    fiscurrentversion VARCHAR(10),
    fdatastatus VARCHAR(10),
    fsourcevid BIGINT,
    fhisversion VARCHAR(100),
    fchangedescription VARCHAR(512),
    fversionsource VARCHAR(10)
);
CREATE TABLE t_hpdi_collarulesal_l (
    fpkid VARCHAR(36) PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255),
    fsimplename VARCHAR(255),
    fdescription VARCHAR(512)
);
CREATE TABLE t_hpdi_crsalent (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    fseq INT,
    fpayrollactid BIGINT,
    fexecuteseq INT,
    fruledesignid BIGINT,
    fentryboid BIGINT
);
CREATE TABLE t_hpdi_crsalfrdetail (
    fdetailid BIGINT PRIMARY KEY,
    fentryid BIGINT,
    fseq INT,
    fpayrollactid BIGINT,
    ftriggercollaid BIGINT,
    ffieldkey VARCHAR(100),
    fentryboid BIGINT,
    ffieldruleid BIGINT
);
CREATE TABLE t_hpdi_crsalfmdetail (
    fdetailid BIGINT PRIMARY KEY,
    ffieldmapid BIGINT,
    fentryboid BIGINT,
    fentryid BIGINT,
    fseq INT
);
CREATE TABLE t_hpdi_crsalfmobj (
    fpkid VARCHAR(36) PRIMARY KEY,
    fdetailid BIGINT,
    fbasedataid BIGINT
);
CREATE TABLE t_hpdi_collarulesal_u (
    fdataid BIGINT,
    fcreateorgid BIGINT,
    fuseorgid BIGINT
);
CREATE TABLE t_hpdi_collarulesalusereg (
    fuseorgid BIGINT,
    fdataid BIGINT,
    fcreateorgid BIGINT,
    fadminorgid BIGINT,
    fctrlstrategy VARCHAR(10),
    fisassign VARCHAR(10),
    fassignorgid BIGINT,
    fmasterid BIGINT
);
CREATE TABLE t_hpdi_collarulesalexc (
    fdataid BIGINT,
    fnewdataid BIGINT,
    fcreateorgid BIGINT,
    fuseorgid BIGINT
);
