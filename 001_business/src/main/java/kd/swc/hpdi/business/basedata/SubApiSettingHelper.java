/*
 * Builds the list of collaboration APIs for a subscribed message code, and runs those APIs for one
 * message payload. getSubApiSettingApiInfos merges the APIs returned by the core HR service with
 * the APIs in the matching hpdi_subapiset record. For each extra API it fetches the XML
 * description and parses it with dom4j. getParamMapByMsgSubNo reads the single matching record and
 * turns its entry rows into nested maps of input and output field mappings, keyed by API number.
 * executeSubApiSet checks a caller's map, builds a message entity from it, loads that mapping and
 * passes both to HPDICollaMsgServiceHelper. The class keeps no mutable state, and one instance is
 * shared through a lazily loaded holder class.
 */
package kd.swc.hpdi.business.basedata;

import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.msgreceive.HPDICollaMsgServiceHelper;
import kd.swc.hpdi.common.entity.ApiXmlData;
import kd.swc.hpdi.common.entity.ApiXmlParam;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * <p>
 * 描述：已订阅协作消息订阅Api参数配置辅助类
 * </p>
 *
 */
public class SubApiSettingHelper {

    /**
     * 日志对象
     */
    private static final Log LOGGER = LogFactory.getLog(SubApiSettingHelper.class);

    /**
     * API ISV，KINGDEE
     */
    public static final String ISV_KINGDEE = "kingdee";

    /**
     * <p>
     * 防止单例模式下并发问题，避免加锁，采用静态内部类
     * </p>
     */
    private static final class Load {

        /**
         * The JVM initializes Load only once, on the first getInstance call, so every caller gets
         * this same instance without any locking.
         */
        private static SubApiSettingHelper subApiSettingHelper = new SubApiSettingHelper();
    }

    /**
     * <p>
     * 单例模式，获取实例
     * </p>
     * 
     * @return SubApiSettingHelper
     */
    public static final SubApiSettingHelper getInstance() {
        // Reaching Load here is what triggers its class initialization, which creates the
        // singleton on first use.
        return Load.subApiSettingHelper;
    }

    /**
     * 私有构造方法，防止实例化
     */
    private SubApiSettingHelper() {
    }

    /************************************** Api产品元数据开始 ***********************************************/

    /**
     * 根据协作消息订阅编码，从核心人力云获取接口
     * 
     * @param msgSubNo
     *            协作消息订阅编码
     * @return List<Api数据>
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getAPIInfoByMsgSubNo(String msgSubNo) {
        // The remote result is cast unchecked and returned as it is. It may be null or empty,
        // which getSubApiSettingApiInfos turns into a new list.
        return (List<Map<String, Object>>)SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSMsgService",
            "getAPIInfoByMsgSubNo", new Object[] {msgSubNo});
    }

    /**
     * 获取 数据子集合并
     * 
     * @param msgSubNo
     *            消息编码
     * @return 列表
     */
    public List<Map<String, Object>> getSubApiSettingApiInfos(String msgSubNo) {
        // Starts from the remote API list and then appends only those locally configured
        // deployments whose id is not already present. The same API id is never added twice from
        // the local entries.
        List<Map<String, Object>> apiInfoByMsgSubNo = getAPIInfoByMsgSubNo(msgSubNo);
        if (CollectionUtils.isEmpty(apiInfoByMsgSubNo)) {
            // A mutable list is needed here because local entries are added to it further down.
            apiInfoByMsgSubNo = new ArrayList<>(10);
        }
        // Every remote entry must carry an id. A missing id becomes the text "null", and
        // Long.valueOf then throws NumberFormatException. For example, an id of 1001 (held as
        // Integer or String) becomes the Long 1001.
        Set<Long> existNumber = apiInfoByMsgSubNo.stream().map(ele -> Long.valueOf(String.valueOf(ele.get("id"))))
            .collect(Collectors.toSet());
        // The record must have enable equal to "1", status "C" and a subscriber number equal to
        // msgSubNo. If no record matches, the remote list is returned unchanged.
        SWCDataServiceHelper subApiSetOrm = new SWCDataServiceHelper("hpdi_subapiset");
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        QFilter statusQFilter = new QFilter("status", "=", "C");
        QFilter msgSubNoQFilter = new QFilter("msgsubscriber.number", "=", msgSubNo);
        DynamicObject subApiSetData = subApiSetOrm.queryOne(
            "id,number,apideploy,apideploy.bizapp,apideploy.bizcloud", new QFilter[] {enableQFilter,
                statusQFilter, msgSubNoQFilter});
        if (subApiSetData == null) {
            return apiInfoByMsgSubNo;
        }
        // 该业务事件已订阅api
        DynamicObjectCollection dynamicObjectCollection = subApiSetData.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return apiInfoByMsgSubNo;
        }
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            // The long is boxed to Long for the contains check, so a remote id 1001 matches a
            // local deployment id 1001.
            long deployId = dynamicObject.getLong("apideploy.id");
            if (existNumber.contains(deployId)) {
                continue;
            }
            // Returns null when the core HR service gives no XML or the id is 0. The empty check
            // that follows drops such rows.
            Map<String, Object> apiInfo = this.getApiInfoByApiId(deployId, dynamicObject);
            if (!CollectionUtils.isEmpty(apiInfo)) {
                apiInfoByMsgSubNo.add(apiInfo);
            }
        }
        return apiInfoByMsgSubNo;
    }

    /**
     * root -> ApiXmlData(ret) ├── InputParam<String> │ └──XXX │ └──XXX │ └──Param① │
     * └──Param② ├── OutputParam<String> │ └──XXX └── APIDataXml<APIDataEntity> └── Entities
     * <List<APIEntity>> └── APIEntity(Entity1) ├── APIField(edit) ├──
     * APIField(operation_desc) └── APIField(partydarture_id) └── APIEntity(Entity2) ├──
     * APIField(edit) └── APIField(operation_desc)
     *
     * @param xmlData
     *            文案配置xml
     * @return 解析后的API数据结构
     */
    public ApiXmlData parse(String xmlData) {
        Document document;
        // The stream is built inside the try-with-resources header, so a null xmlData or a read
        // failure is also caught below. It is logged and rethrown as KDException.
        try (InputStream is = new ByteArrayInputStream(xmlData.getBytes("utf-8"))) {
            SAXReader reader = new SAXReader();
            // 禁止DOCTYPE声明，防止外部实体注入
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            reader.setEncoding("utf-8");
            document = reader.read(is);
        } catch (Exception e) {
            LOGGER.error("xml error -> {}", xmlData);
            throw new KDException(e, BosErrorCode.openFileFailed, ResManager.loadKDString(
                "{0} XML文件读取错误,{1}。", "SubApiSettingHelper_0", "swc-hpdi-business",
                new Object[] {e.getMessage()}), xmlData);
        }
        Element rootElement = document.getRootElement();
        // The main data must be parsed first, because both parameter parsers below write their raw
        // strings into this same ApiXmlData object.
        ApiXmlData apiXmlData = parseApiMainData(rootElement);
        // Output parameters come from every APIEntity under APIDataXml. The raw OutputParam text
        // is stored on apiXmlData as a side effect.
        apiXmlData.setOutputParams(parseOutputParams(rootElement, apiXmlData));
        // Only the raw InputParam text is kept. The list that gets set here is always empty.
        apiXmlData.setInputParams(parseInputParams(rootElement, apiXmlData));
        return apiXmlData;
    }

    /**
     * 从核心人力云获取接口定义XML
     *
     * @param apiId
     *            Api Id
     * @return ApiXmlData 解析后的原生API数据结构
     */
    private ApiXmlData getApiXMLDescByApiId(Long apiId) {
        String apiData =
            (String)SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSMsgService", "getXMLDescById",
                new Object[] {apiId});
        // An empty or null XML string stands for an API with no description, and callers treat it
        // as nothing to add.
        if (SWCStringUtils.isEmpty(apiData)) {
            return null;
        }
        return parse(apiData);
    }

    /**
     * @param apiId
     *            API Id
     * @param entry
     *            实体对象
     * @return API基本信息
     */
    private Map<String, Object> getApiInfoByApiId(Long apiId, DynamicObject entry) {
        // The XML is fetched before the zero-id check, so the remote call happens even for id 0.
        ApiXmlData data = getApiXMLDescByApiId(apiId);
        // 过滤废弃接口
        if (data == null || apiId == 0L) {
            return null;
        }

        // Cloud and app numbers come from the local configuration row, not from the
        // BizCloudId/BizAppId elements in the XML.
        String bizCloud = entry.getString("apideploy.bizcloud.number");
        String bizApp = entry.getString("apideploy.bizapp.number");

        // 所需数据: 著册表ID、API编码、API名称、输入参数(输入参数值类型、输入参数业务含义、输入参数枚举类型)、输出参数(APIFieldKey、EntityName、APIFileName、APIFieldType、'',
        // '', Enable)、ENtity(APIField -> [QueryField])
        Map<String, Object> result = new HashMap<>(13);
        result.put("apitype", data.getApiType());
        result.put("bizapp", bizApp);
        result.put("bizcloud", bizCloud);
        // The id comes from the XML Id element. It stays unset on ApiXmlData when that element is
        // empty.
        result.put("id", data.getId());
        result.put("inputparam", data.getInputParamStr());
        result.put("method", data.getMethod());
        result.put("name", data.getName());
        result.put("number", data.getNumber());
        // isvId falls back to "kingdee" when the XML has no IsvId, as decided in getIsvId.
        result.put("isvid", data.getIsvId());
        result.put("outputparam", data.getOutputParamStr());
        result.put("service", data.getService());
        return result;
    }

    /**
     * api xml入参： <InputParam><![CDATA[XXX]]></InputParam></Entity>
     *
     * @param rootElement
     *            根节点
     * @param apiXmlData
     *            Api主档数据
     * @return 入参集合
     */
    private List<ApiXmlParam> parseInputParams(Element rootElement, ApiXmlData apiXmlData) {
        // elementText returns null when InputParam is absent. The null is stored as it is.
        String paramStr = rootElement.elementText("InputParam");

        apiXmlData.setInputParamStr(paramStr);
        return new ArrayList<ApiXmlParam>();
    }

    /**
     * 解析 API主档数据
     * 
     * @param rootElement
     *            根节点
     * @return API主档数据
     */
    private ApiXmlData parseApiMainData(Element rootElement) {
        ApiXmlData apiXmlData = new ApiXmlData();

        apiXmlData.setApiType(rootElement.elementText("ApiType"));
        apiXmlData.setBizCloudId(rootElement.elementText("BizCloudId"));
        apiXmlData.setBizAppId(rootElement.elementText("BizAppId"));
        String id = rootElement.elementText("Id");
        // A non-empty but non-numeric Id makes Long.valueOf throw NumberFormatException, and this
        // is not caught here.
        if (!SWCStringUtils.isEmpty(id)) {
            apiXmlData.setId(Long.valueOf(id));
        }
        apiXmlData.setNumber(rootElement.elementText("Number"));
        apiXmlData.setKey(rootElement.elementText("Key"));
        apiXmlData.setName(rootElement.elementText("Name"));
        apiXmlData.setDescription(rootElement.elementText("Description"));
        apiXmlData.setService(rootElement.elementText("Service"));
        apiXmlData.setMethod(rootElement.elementText("Method"));
        apiXmlData.setIsvId(getIsvId(rootElement));
        return apiXmlData;
    }

    /**
     * 获取xml数据的isvId
     * 
     * @param rootElement
     *            根节点
     * @return ISV ID
     */
    private String getIsvId(Element rootElement) {
        String isvId = rootElement.elementText("IsvId");
        // A missing IsvId element and an empty one are treated the same: both map to ISV_KINGDEE.
        if (SWCStringUtils.isEmpty(isvId)) {
            return ISV_KINGDEE;
        }
        return isvId;
    }

    /**
     * 解析出参
     * 
     * @param rootElement
     *            根节点
     * @param apiXmlData
     *            Api主档数据
     * @return 出参集合
     */
    @SuppressWarnings("unchecked")
    private static List<ApiXmlParam> parseOutputParams(Element rootElement, ApiXmlData apiXmlData) {
        // A missing APIDataXml element gives an empty list instead of a null dereference. The
        // OutputParam text is still recorded below.
        List<Element> apiEntityElement = Optional.ofNullable(rootElement.element("APIDataXml"))
            .map(x -> x.elements("APIEntity")).orElseGet(Collections::emptyList);
        List<ApiXmlParam> resultList = new ArrayList<>();
        apiXmlData.setOutputParamStr(rootElement.elementText("OutputParam"));
        // The empty check comes after setOutputParamStr, so the raw output text is stored even
        // when there are no entities.
        if (CollectionUtils.isEmpty(apiEntityElement)) {
            return resultList;
        }
        for (Element entity : apiEntityElement) {
            // The root is passed along so that each field can read the API-level Name, Id and
            // ApiType.
            List<ApiXmlParam> params = getDataEntityList(rootElement, entity);
            resultList.addAll(params);
        }
        return resultList;
    }

    /**
     * 通用子方法： 获取所有APIField字段
     *
     * @param rootElement
     *            根节点
     * @param entityElement
     *            实体节点
     * @return 参数集合
     */
    private static List<ApiXmlParam> getDataEntityList(Element rootElement, Element entityElement) {
        // Every APIEntity must contain an APIFields child. Without one, element returns null and
        // this line throws NullPointerException.
        List<Element> elements = entityElement.element("APIFields").elements("APIField");
        List<ApiXmlParam> result = Lists.newArrayListWithExpectedSize(elements.size());
        // api-name
        String apiName = rootElement.elementText("Name");
        // api-id
        String apiId = rootElement.elementText("Id");
        rootElement.elementText("Number");
        // api-type
        String apiType = rootElement.elementText("ApiType");
        for (Element e : elements) {
            ApiXmlParam param = new ApiXmlParam();
            // hr-api
            if ("2".equals(apiType)) {
                // api-entityname
                param.setEntityName(apiName);
                // api-entitynumber
                param.setEntityNumber(apiId);
            } else {
                // api-entityname
                param.setEntityName(entityElement.elementText("Description"));
                // api-entitynumber
                param.setEntityNumber(entityElement.elementText("Entity"));
            }
            // api-type
            param.setEntityType(apiType);
            // Each APIField child is copied as text. Absent children leave the matching property
            // null.
            param.setKey(e.elementText("Key"));
            param.setName(e.elementText("Name"));
            param.setType(e.elementText("Type"));
            param.setEnable(e.elementText("Enable"));
            param.setQueryField(e.elementText("QueryField"));
            param.setQueryFieldName(e.elementText("QueryFieldName"));
            param.setQueryFieldRelEntity(e.elementText("QueryFieldRelEntity"));
            param.setBaseEntityName(e.elementText("BaseEntityName"));
            result.add(param);
        }
        return result;
    }
    /************************************** Api产品元数据结束 ***********************************************/

    /******************************** 根据消息编码获取对于订阅的API执行参数映射开始 ************************************/

    /**
     * 根据消息订阅编码获取对应的API信息和映射
     *
     * @param msgSubNo
     *            消息订阅编码
     * @return 消息订阅编码对应的所有参数信息
     */
    public Map<String, Object> getParamMapByMsgSubNo(String msgSubNo) {
        // Uses the same filter as getSubApiSettingApiInfos, but fetches all matches so that
        // ambiguity can be reported.
        SWCDataServiceHelper subApiSetOrm = new SWCDataServiceHelper("hpdi_subapiset");
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        QFilter statusQfilter = new QFilter("status", "=", "C");
        QFilter msgSubNoQfilter = new QFilter("msgsubscriber.number", "=", msgSubNo);
        DynamicObject[] dynamicObjects = subApiSetOrm.query(
            "id,number,msgsubscriber,msgsubscriber.name,apideploy,targetobject,isconvertobject,apifieldkey,entityname,apifieldname,"
                + "apifieldtype,mapfieldkey,mapbasedata,fieldkey,fieldname,fieldtype,fieldsource",
            new QFilter[] {enableQFilter, statusQfilter, msgSubNoQfilter});
        // More than one matching record is an error, and it names the subscriber of the first
        // match. This check runs before the empty check.
        if (dynamicObjects != null && dynamicObjects.length > 1) {
            // 根据业务事件返回文本 业务事件存在多个可用的协作API参数配置，请检查该配置
            DynamicObject temp = dynamicObjects[0];
            String msgSubName = temp.getString("msgsubscriber.name");
            throw new KDBizException(ResManager.loadKDString("已订阅业务事件“{0}”存在多个可用的协作API参数配置，请检查该配置。",
                "SubApiSettingHelper_1", "swc-hpdi-business", new Object[] {msgSubName}));
        }
        // No match is also an error. Because no record exists, the message shows the code msgSubNo
        // instead of a name.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            // 已订阅业务事件“{0}”没有匹配到可用的协作API参数配置，请检查该配置。
            throw new KDBizException(ResManager.loadKDString("已订阅业务事件“{0}”没有匹配到可用的协作API参数配置，请检查该配置。",
                "SubApiSettingHelper_2", "swc-hpdi-business", new Object[] {msgSubNo}));
        }
        DynamicObject dynamicObject = dynamicObjects[0];
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        // Returns an immutable empty map without the msgSubNo key, so callers must not add to it
        // or expect that key.
        if (entryEntity == null || entryEntity.isEmpty()) {
            return Collections.emptyMap();
        }
        // Result keys are msgSubNo, apiData (API number to parameter map) and apiIdNumberMap
        // (deployment id to API number). The inner maps are put in first and filled in the loop.
        Map<String, Object> result = new HashMap<>(entryEntity.size());
        result.put("msgSubNo", msgSubNo);
        // key:apinumber, value:Map -> key:inputParam/outputParam, value: 入参/出参
        Map<String, Map<String, Object>> apiDataMap = new HashMap<>(entryEntity.size());
        result.put("apiData", apiDataMap);
        // key:apiId, value:apiNumber
        Map<Long, String> apiIdNumberMap = new HashMap<>(entryEntity.size());
        result.put("apiIdNumberMap", apiIdNumberMap);
        for (DynamicObject entry : entryEntity) {
            DynamicObjectCollection inputSubEntryEntity = entry.getDynamicObjectCollection("inputsubentryentity");
            // Rows without any input mapping are skipped entirely, even if they have output
            // mappings.
            if (inputSubEntryEntity == null || inputSubEntryEntity.isEmpty()) {
                continue;
            }
            String apiNumber = entry.getString("apideploy.number");
            Long apiId = entry.getLong("apideploy.id");
            // Two rows with the same API number overwrite each other, and the later row wins in
            // both maps.
            apiDataMap.put(apiNumber, getApiParamMap(entry));
            apiIdNumberMap.put(apiId, apiNumber);
        }
        return result;
    }

    /**
     * 根据API返回入参和出参参数
     *
     * @param entryentity
     *            HPDI API参数映射单据体行
     * @return 入参/出参
     */
    private Map<String, Object> getApiParamMap(DynamicObject entryentity) {
        Map<String, Object> result = new HashMap<>(16);
        DynamicObjectCollection inputSubEntryentity = entryentity.getDynamicObjectCollection("inputsubentryentity");
        DynamicObjectCollection outputSubEntryentity = entryentity.getDynamicObjectCollection("outputsubentryentity");
        // Either value may be null when its sub-entry collection is empty.
        result.put("inputParam", getInputParams(inputSubEntryentity));
        result.put("outputParam", getOutputParams(outputSubEntryentity));
        // The deployment id is stored as the raw object read from the row, not converted to Long.
        result.put("apiDeployId", entryentity.get("apideploy.id"));
        // 是否转换对象
        boolean isConvertObject = entryentity.getBoolean("isconvertobject");
        result.put("isConvertObject", isConvertObject);
        // targetObject is present only when isConvertObject is true. Readers should check the flag
        // before reading it.
        if (isConvertObject) {
            // 目标对象
            result.put("targetObject", entryentity.getString("targetobject.number"));
        }
        return result;
    }

    /**
     * 根据消息订阅接口映射出参列表，获取出参列表
     * 
     * @param outputSubEntryentity
     *            单据体，HPDI API参数映射-出参
     * @return 出参列表
     */
    private Map<String, Object> getOutputParams(DynamicObjectCollection outputSubEntryentity) {
        // Returns null rather than an empty map when there are no output rows.
        if (outputSubEntryentity == null || outputSubEntryentity.isEmpty()) {
            return null;
        }
        Map<String, Object> result = new HashMap<>(outputSubEntryentity.size());
        for (DynamicObject output : outputSubEntryentity) {
            Map<Object, Object> rowData = new HashMap<>(6);
            // key: APIFieldKey
            String apiFieldKey = output.getString("apifieldkey");
            rowData.put("apiFieldKey", apiFieldKey);
            // EntityName, APIFileName, APIFieldType, 'MapFieldKey', 'MapBasedata',
            rowData.put("entityName", output.getString("entityname"));
            rowData.put("apiFieldName", output.getString("apifieldname"));
            rowData.put("apiFieldType", output.getString("apifieldtype"));
            rowData.put("mapFieldKey", output.getString("mapfieldkey"));
            rowData.put("mapBasedata", output.getString("mapbasedata.number"));
            // Rows are keyed by apiFieldKey, so a repeated key keeps only the last row.
            result.put(apiFieldKey, rowData);
        }
        return result;
    }

    /**
     * 根据消息订阅接口映射入参列表，获取入参列表
     * 
     * @param inputSubEntryentity
     *            单据体，HPDI API参数映射-入参
     * @return 入参列表
     */
    private Map<String, Object> getInputParams(DynamicObjectCollection inputSubEntryentity) {
        // Returns null rather than an empty map when there are no input rows.
        if (inputSubEntryentity == null || inputSubEntryentity.isEmpty()) {
            return null;
        }
        Map<String, Object> result = new HashMap<>(inputSubEntryentity.size());
        for (DynamicObject input : inputSubEntryentity) {
            Map<Object, Object> rowData = new HashMap<>(4);
            // key: FieldKey
            String fieldKey = input.getString("fieldkey");
            rowData.put("fieldKey", fieldKey);
            // FieldName, FieldType, FieldSource
            rowData.put("fieldName", input.getString("fieldname"));
            rowData.put("fieldType", input.getString("fieldtype"));
            rowData.put("fieldSource", input.getString("fieldsource"));
            // Rows are keyed by fieldKey, so a repeated key keeps only the last row.
            result.put(fieldKey, rowData);
        }
        return result;
    }

    /*********************************** 根据消息编码获取对于订阅的API执行参数映射结束 **********************************/

    /************************************ 协作消息API同步任务体开始 ***********************************************/

    /**
     * <p>
     * 协作消息API同步，可以被外部系统调用，实现集成调用
     * </p>
     *
     * @param param
     *            入参Map, keys: msgSubNo, entityData
     * @return 出参Map, keys: success, data（成功）/ msg（失败）
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> executeSubApiSet(Map<String, Object> param) {
        // Input errors are returned as failure maps, not thrown. A missing or ambiguous
        // configuration still throws KDBizException from getParamMapByMsgSubNo, and it is not
        // caught here.
        if (CollectionUtils.isEmpty(param)) {
            // the input map parameter can not be null.
            return error("executeSubApiSet:the input map parameter can not be null.");
        }
        String msgSubNo = (String)param.get("msgSubNo");
        // A value under entityData that is not a Map throws ClassCastException at this cast.
        Map<String, Object> entityData = (Map<String, Object>)param.get("entityData");
        if (SWCStringUtils.isEmpty(msgSubNo) || CollectionUtils.isEmpty(entityData)) {
            // the input map parameter must contain 'msgSubNo' and 'entityData'
            return error("executeSubApiSet:the input map parameter must contain 'msgSubNo' and 'entityData'.");
        }
        // Returns null when any of the four person or employee ids is null or 0. That case is
        // reported with the same message as a missing key.
        CoreHRMessageContentEntity msgEntity = getMsgEntity(entityData);
        if (msgEntity == null) {
            // the input map parameter must contain 'msgSubNo' and 'entityData'
            return error("executeSubApiSet:the input map parameter must contain 'msgSubNo' and 'entityData'.");
        }
        // 根据消息订阅编码获取对应的API信息和映射
        Map<String, Object> paramMapByMsgSubNo = SubApiSettingHelper.getInstance().getParamMapByMsgSubNo(msgSubNo);
        // 调用消息订阅进行处理传递
        HPDICollaMsgServiceHelper collaHelper = HPDICollaMsgServiceHelper.getInstance();
        // 处理参数信息进行传递
        Map<String, List<Map<String, Object>>> apiResultData =
            collaHelper.getSubMsgApiData(msgSubNo, msgEntity, paramMapByMsgSubNo);
        // 转换API接口传递回来的结果信息,转换成负责对象
        Map<String, Object> convertedApiResultData = collaHelper.convertResultData(apiResultData, paramMapByMsgSubNo);
        // On success, data holds both the raw per-API results and their converted form.
        Map<String, Object> data = new HashMap<>(16);
        data.put("apiResult", apiResultData);
        data.put("convertedApiResult", convertedApiResultData);
        return success(data);
    }

    /**
     * 从参数Map中获取消息对应的消息体实体
     * 
     * @param param
     *            参数Map
     * @return 消息体实体
     */
    private CoreHRMessageContentEntity getMsgEntity(Map<String, Object> param) {
        if (CollectionUtils.isEmpty(param)) {
            return null;
        }
        CoreHRMessageContentEntity entity = new CoreHRMessageContentEntity();
        // Each cast needs exactly a Long. An Integer value, for example, throws ClassCastException
        // instead of being converted.
        entity.setPersonId((Long)param.get("personId"));
        entity.setEmployeeId((Long)param.get("employeeId"));
        entity.setComempId((Long)param.get("comempId"));
        entity.setDepempId((Long)param.get("depempId"));
        entity.setBillId((Long)param.get("billId"));
        entity.setBillNo((String)param.get("billNo"));
        entity.setEffectTime((Date)param.get("effectTime"));
        // Only the four id fields are required. billId, billNo and effectTime may be null.
        if (isAnyNull(entity.getPersonId(), entity.getEmployeeId(), entity.getComempId(), entity.getDepempId())) {
            return null;
        }
        return entity;
    }

    /**
     * 判断传入的参数中，是否存在空值
     * 
     * @param args
     *            参数
     * @return true：存在空值，false：不存在空值
     */
    private boolean isAnyNull(Long... args) {
        // Passing no arguments counts as containing a null.
        if (args == null || args.length == 0) {
            return true;
        }
        for (Long arg : args) {
            // Zero counts the same as null. For example, (5L, 0L) returns true, and (5L, 7L)
            // returns false.
            if (arg == null || arg == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 成功后返回数据
     * 
     * @param data
     *            成功的数据
     * @return 返回的数据
     */
    private Map<String, Object> success(Object data) {
        // Success maps always carry success=TRUE and data, and error maps carry success=FALSE and
        // msg.
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }

    /**
     * 失败后返回数据
     * 
     * @param errorMsg
     *            错误信息
     * @return 返回的数据
     */
    private Map<String, Object> error(String errorMsg) {
        // The message is plain text, not a localized resource, unlike the KDBizException texts
        // above.
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", Boolean.FALSE);
        result.put("msg", errorMsg);
        return result;
    }
    /************************************ 协作消息API同步任务体结束 ***********************************************/

}
