/*
 * Spreads each biz data record's detail values into columns on the record itself, one column per
 * business item, and sets usage status from a supplied map. getBizDataRecordDatas collects record
 * ids in groups of 500 and loads the matching hpdi_bizdata rows through
 * BizDataHorizonRecordHelper. It then routes each row to its owning record, where
 * buildBizDataRecordDatas converts the stored string value according to the item's data type. The
 * records passed in are changed in place and nothing is returned.
 */
package kd.swc.hpdi.business.bizdata.herizonlist;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class BizDataHorizonRecordService {
    public final Log log = LogFactory.getLog(BizDataHorizonRecordService.class);
    /**
     * Batch size handed to the multithreaded query for each group of ids.
     */
    public final int bitchSize = 1000;

    /**
     * Maximum number of record ids sent in one query.
     */
    private final int bizDataQuerySize = 500;

    public void getBizDataRecordDatas(DynamicObjectCollection bizDataRecordDatas,Map<Long,String> dataTypeMap){
        BizDataHorizonRecordHelper helper = new BizDataHorizonRecordHelper();
        List<DynamicObject> nonBizDataRecordDataList = new ArrayList<>(10);
        long startTime = System.currentTimeMillis();
        Set<Long> bizDataRecordIdSet = new HashSet<>(bizDataRecordDatas.size());
        for(DynamicObject bizDataRecordObj:bizDataRecordDatas){
            // Empty records add no id, so no detail rows are queried for them.
            if(!SWCObjectUtils.isEmpty(bizDataRecordObj)){
                bizDataRecordIdSet.add(bizDataRecordObj.getLong("id"));
            }
            // The set is flushed as soon as it reaches 500 ids. For example, 1,200 records give
            // two queries of 500 inside the loop and one of the remaining 200 after it.
            if(bizDataRecordIdSet.size() == bizDataQuerySize){
                DynamicObject[] nonRecurBizDatas = helper.batchQueryNonBizDataRecordDatas(bizDataRecordIdSet,bitchSize);
                // A null array, which the helper returns when interrupted, is skipped so the
                // remaining groups still run.
                if(nonRecurBizDatas != null && nonRecurBizDatas.length > 0){
                    for(DynamicObject nonRecurBizObj:nonRecurBizDatas){
                        nonBizDataRecordDataList.add(nonRecurBizObj);
                    }
                }
                bizDataRecordIdSet.clear();
            }
        }
        if(bizDataRecordIdSet != null && bizDataRecordIdSet.size() > 0){
            DynamicObject[] nonRecurBizDatas = helper.batchQueryNonBizDataRecordDatas(bizDataRecordIdSet,bitchSize);
            if(nonRecurBizDatas != null && nonRecurBizDatas.length > 0){
                for(DynamicObject nonRecurBizObj:nonRecurBizDatas){
                    nonBizDataRecordDataList.add(nonRecurBizObj);
                }
            }
        }
        log.info("BizDataHorizonRecordService query data use time:{}",System.currentTimeMillis()-startTime);
        // With no detail rows there is nothing to spread, so the records are left untouched.
        if(nonBizDataRecordDataList == null || nonBizDataRecordDataList.size() == 0){
            return;
        }

        // Records are indexed by id so each detail row finds its owner directly; rows whose
        // bizdatarecord id is not among the passed records are ignored.
        Map<Long,DynamicObject> bizDataRecordMap = new HashMap<>(bizDataRecordDatas.size());
        for(DynamicObject bizDataRecordObj:bizDataRecordDatas){
            Long bizDataRecordId = bizDataRecordObj.getLong("id");
            bizDataRecordMap.put(bizDataRecordId,bizDataRecordObj);
        }
        for(DynamicObject nonRecurBizDataObj:nonBizDataRecordDataList){
            Long bizDataRecordId = nonRecurBizDataObj.getLong("bizdatarecord.id");
            DynamicObject bizDataRecordObj = bizDataRecordMap.get(bizDataRecordId);
            if(bizDataRecordObj == null){
                continue;
            }
            this.buildBizDataRecordDatas(nonRecurBizDataObj,bizDataRecordObj,dataTypeMap);
        }
    }

    /**
     * Writes one detail value onto its record under a property named by the lowercased item
     * number. The stored string is converted by the data type code that dataTypeMap gives for the
     * item's datatype id. An unmapped data type, or a type other than text, number, date or
     * amount, leaves the record unchanged.
     */
    private void buildBizDataRecordDatas(DynamicObject nonRecurBizDataObj,
                                         DynamicObject bizDataRecordObj,Map<Long,String> dataTypeMap){
        DynamicObject bizItemObj = nonRecurBizDataObj.getDynamicObject("bizitem");
        String bizItemNumber = bizItemObj.getString("number");
        String columnKey = bizItemNumber.toLowerCase();
        String bizItemVal = nonRecurBizDataObj.getString("value");

        DynamicObject dataTypeObj = bizItemObj.getDynamicObject("datatype");
        String dataType = dataTypeMap.get(dataTypeObj.getLong("id"));
        if(SWCStringUtils.isEmpty(dataType)){
            return;
        }
        if(SWCShowType.TEXT.getCode().equals(dataType)){
            bizDataRecordObj.set(columnKey, bizItemVal);
        }else if(SWCShowType.NUM.getCode().equals(dataType)){
            bizDataRecordObj.set(columnKey,new java.math.BigDecimal(bizItemVal));
        }else if(SWCShowType.DATE.getCode().equals(dataType)){
            try {
                // The date is parsed with the pattern yyy-MM-dd, and a parse failure is only
                // logged, leaving the column unset.
                bizDataRecordObj.set(columnKey,SWCDateTimeUtils.parseDate(bizItemVal,"yyy-MM-dd"));
            } catch (ParseException e) {
                log.error(e.getMessage());
            }
        }else if(SWCShowType.AMOUNT.getCode().equals(dataType)) {
            // Amounts need the row's currency for their precision, and without a currency the
            // column is not set.
            DynamicObject currencyObj = nonRecurBizDataObj.getDynamicObject("currency");
            if(SWCObjectUtils.isEmpty(currencyObj)){
                return;
            }
            int amtprecision = currencyObj.getInt("amtprecision");
            // The amount is stored as a formatted string, not as a number.
            bizDataRecordObj.set(columnKey,this.getAmountValueByAmtprecision(amtprecision,bizItemVal));
        }
    }

    /**
     * Formats the value with a fixed number of decimals, so precision 2 turns 12.3 into 12.30.
     * Extra digits are rounded with DecimalFormat's default HALF_EVEN mode, and the decimal
     * separator follows the default locale.
     */
    private String getAmountValueByAmtprecision(int amtprecision, String dataValue) {
        String amtStr = this.getAmtprecision(amtprecision);
        DecimalFormat format = new DecimalFormat(amtStr);
        return format.format(new BigDecimal(dataValue));
    }

    private String getAmtprecision(int amtprecision) {
        // Precisions 0 to 10 map to that many decimal zeros, and any other value, including a
        // negative one, falls back to four decimals.
        switch(amtprecision) {
            case 0:
                return "0";
            case 1:
                return "0.0";
            case 2:
                return "0.00";
            case 3:
                return "0.000";
            case 4:
                return "0.0000";
            case 5:
                return "0.00000";
            case 6:
                return "0.000000";
            case 7:
                return "0.0000000";
            case 8:
                return "0.00000000";
            case 9:
                return "0.000000000";
            case 10:
                return "0.0000000000";
            default:
                return "0.0000";
        }
    }

    public void setBizDataRecordUsageStatus(DynamicObjectCollection bizDataRecordDatas,Map<String,String> usageStatusMap){
        // An empty map leaves every record's status unchanged.
        if(CollectionUtils.isEmpty(usageStatusMap)){
            return;
        }
        for(DynamicObject bizDataRecord:bizDataRecordDatas){
            // Records whose bizdatacode has no entry in the map get a null usage status.
            bizDataRecord.set("usagestatus",usageStatusMap.get(bizDataRecord.getString("bizdatacode")));
        }
    }
}
