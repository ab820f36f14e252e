/*
 * Gives every role permission that already holds item 4730fc9f000004ae on hpdi_bizdatabill two
 * extra rows in t_perm_rolepermdetial, one for EXPORT_BILL and one for EXPORT_BIZDATA. execute
 * queries perm_roleperm with that filter and reserves twice as many string ids as rows found. It
 * then builds each row's insert parameters through initData and writes them all in a single batch
 * on the sys route. Nothing is inserted when the query returns no rows.
 */
package kd.swc.hpdi.mservice.update;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;

/**
 * 升级为已存在【业务数据】的角色权限增加【数据导出列表】和【单据导出列表】
 */
public class RolePermItemUpgradeService implements IUpgradeService {
    /**
     * The two permission item ids written into FPERMITEMID of the new rows.
     */
    private static final String EXPORT_BIZDATA = "39LBPGW485E4";
    private static final String EXPORT_BILL = "39LBNHLBFL31";
    private final static Log LOGGER = LogFactory.getLog(RolePermItemUpgradeService.class);
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        LOGGER.info("RolePermItemUpgradeService begin...");
        execute();
        LOGGER.info("RolePermItemUpgradeService end...");
        return null;
    }
    private void execute(){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("perm_roleperm");
        QFilter filter = new QFilter("roleperm.entity", QCP.equals, "hpdi_bizdatabill");
        filter.and("roleperm.permitem", QCP.equals, "4730fc9f000004ae");
        DynamicObject[] rolePermArr = helper.query("roleid.id", new QFilter[]{filter});
        if (SWCArrayUtils.isEmpty(rolePermArr)){
            return;
        }
        // 每个角色权限新增两条记录，预先申请对应数量的编号
        int size = rolePermArr.length * 2;
        // All entry ids are reserved in one call before the loop, which then takes them in order.
        // For example, 3 role permissions reserve 6 ids.
        String[] strIds = DB.genStringIds("t_perm_rolepermdetial", size);
        String insertSql = "INSERT INTO t_perm_rolepermdetial(FID,FENTRYID,FROLEID,FPERMITEMID,FBIZAPPID,FENTITYTYPEID) VALUES (?,?,?,?,?,?)";
        List<Object[]> toSaveRolePerms = new ArrayList<>(size);
        int index = 0;
        // Row k takes strIds[2k] for the bill item and strIds[2k+1] for the bizdata item. Because
        // index advances twice per row, the reserved count must be exactly twice the row count.
        for (DynamicObject rolePermDy : rolePermArr) {
            // 单据
            Object[] billPermDataArray = initData(rolePermDy, strIds[index], EXPORT_BILL);
            toSaveRolePerms.add(billPermDataArray);
            index++;
            // 导出列表导出
            Object[] dataPermDataArray = initData(rolePermDy, strIds[index], EXPORT_BIZDATA);
            toSaveRolePerms.add(dataPermDataArray);
            index++;
        }
        // At this point the list holds exactly size entries, so this check only guards the batch
        // call.
        if (!CollectionUtils.isEmpty(toSaveRolePerms)){
            LOGGER.info("RolePermItemUpgradeService toSaveRolePerms size: {}", toSaveRolePerms.size());
            HRDBUtil.executeBatch(DBRoute.of("sys"), insertSql, toSaveRolePerms);
        }
    }
    /**
     * Builds one parameter array in the INSERT column order. FID and FROLEID come from the queried
     * row, FENTRYID is the reserved id, FPERMITEMID is the given item, and the app id and entity
     * type are fixed values.
     */
    private Object[] initData(DynamicObject rolePermDy, String id, String permItemId){
        Object[] permDataArray = new Object[6];
        permDataArray[0] = rolePermDy.get("id");
        permDataArray[1] = id;
        permDataArray[2] = rolePermDy.getString("roleid.id");
        permDataArray[3] = permItemId;
        // fbizappid
        permDataArray[4] = "0NXW1VOPH+QV";
        // entity
        permDataArray[5] = "hpdi_bizdatabill";
        return permDataArray;
    }
}
