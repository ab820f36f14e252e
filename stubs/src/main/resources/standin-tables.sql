-- Stand-in for other products' tables (payroll, salary base data, permission, metadata) that the project's SQL reads and writes, with only the columns that SQL uses.
CREATE TABLE t_hsas_payrollactg (
    fid BIGINT PRIMARY KEY,
    fboid BIGINT,
    fnumber VARCHAR(100),
    fname VARCHAR(255),
    fsceneid BIGINT,
    forgid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    fdisabledate TIMESTAMP,
    fctrlstrategy VARCHAR(10),
    fcreateorgid BIGINT,
    fuseorgid BIGINT,
    fiscurrentversion VARCHAR(10),
    fenable VARCHAR(10),
    fstatus VARCHAR(10),
    fcreatorid BIGINT,
    fmodifierid BIGINT,
    fdisablerid BIGINT,
    findex INT,
    fissyspreset VARCHAR(10),
    fmasterid BIGINT,
    fpayrollactgtplid BIGINT,
    fmsgsubscriberid BIGINT,
    fsimplename VARCHAR(255),
    fdescription VARCHAR(512),
    fsourcedataid BIGINT,
    fbitindex INT,
    fsourcebitindex INT,
    fpolicyid BIGINT,
    fismodify VARCHAR(10),
    fdatastatus VARCHAR(10),
    fsourcevid BIGINT,
    fhisversion VARCHAR(100),
    fchangedescription VARCHAR(512),
    fversionsource VARCHAR(10)
);
CREATE TABLE t_hsas_payrollactg_l (
    fpkid VARCHAR(36) PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255),
    fsimplename VARCHAR(255),
    fdescription VARCHAR(512)
);
CREATE TABLE t_hsas_payrollactgent (
    fid BIGINT,
    fentryid BIGINT PRIMARY KEY,
    fseq INT,
    fpayrollactid BIGINT,
    fexecuteseq INT,
    fruledesignid BIGINT,
    fentryboid BIGINT
);
CREATE TABLE t_hsas_actgfruledetail (
    fdetailid BIGINT PRIMARY KEY,
    fentryid BIGINT,
    fpolicyid BIGINT,
    fpayrollactid BIGINT,
    ftriggercollaid BIGINT,
    ffieldkey VARCHAR(100),
    fseq INT,
    fentryboid BIGINT
);
CREATE TABLE t_hsas_actgfmapdetail (
    fentryid BIGINT,
    fdetailid BIGINT,
    ffieldmapid BIGINT,
    fentryboid BIGINT,
    fseq INT
);
CREATE TABLE t_hsas_actgfieldmapobj (
    fpkid VARCHAR(36),
    fdetailid BIGINT,
    fbasedataid BIGINT
);
CREATE TABLE t_hsas_payrollactgexc (
    fdataid BIGINT,
    fnewdataid BIGINT,
    fcreateorgid BIGINT,
    fuseorgid BIGINT
);
CREATE TABLE t_hsas_triggercolla (
    fid BIGINT PRIMARY KEY,
    fentityobjectid VARCHAR(100),
    fismustfieldmapping VARCHAR(10)
);
CREATE TABLE t_hsas_colexeparament (
    fid BIGINT,
    fpfieldkey VARCHAR(100),
    fpfieldname VARCHAR(255)
);
CREATE TABLE t_hsas_payrollactg_u (
    fdataid BIGINT,
    fcreateorgid BIGINT,
    fuseorgid BIGINT
);
CREATE TABLE t_hsas_payrollactgusereg (
    fdataid BIGINT,
    fuseorgid BIGINT,
    fcreateorgid BIGINT,
    fadminorgid BIGINT,
    fctrlstrategy VARCHAR(10),
    fisassign VARCHAR(10),
    fassignorgid BIGINT,
    fmasterid BIGINT
);
CREATE TABLE t_hsbs_collaparament (
    fid BIGINT,
    ffieldkey VARCHAR(100)
);
CREATE TABLE t_hsbs_bizdataobjrule (
    fid BIGINT PRIMARY KEY,
    fissyspreset VARCHAR(10),
    fdefault VARCHAR(10)
);
CREATE TABLE t_perm_rolepermdetial (
    fid VARCHAR(36),
    fentryid VARCHAR(36) PRIMARY KEY,
    froleid VARCHAR(36),
    fpermitemid VARCHAR(36),
    fbizappid VARCHAR(36),
    fentitytypeid VARCHAR(100)
);
CREATE TABLE t_meta_mainentityinfo (
    fid VARCHAR(100) PRIMARY KEY,
    fbizappid VARCHAR(36)
);
