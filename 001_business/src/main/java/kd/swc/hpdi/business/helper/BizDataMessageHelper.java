/*
 * Sends in-app notices to data providers when business data is rejected or discarded.
 * sendMessageOfRejectOrDiscard first filters by status, then builds one list-page link shared by
 * all messages, then builds one MessageInfo for each receiver through assembleMessageInfo, and
 * sends them all in a single batch call. Each receiver's message lists the template names grouped
 * under that receiver in the input map.
 */
package kd.swc.hpdi.business.helper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.swc.hpdi.business.HPDIResMgrBusiness;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;

/**
 * @Description 薪酬福利数据消息通知助手类
 */
public class BizDataMessageHelper {

    private static final String VERTICAL_URL = "/index.html?formId=hpdi_bizdatalist";

    private static final String HORIZONTAL_URL = "/index.html?formId=hpdi_bizdataherizonlist";

    private static final Log LOGGER = LogFactory.getLog(BizDataMessageHelper.class);

    /**
     * 发送消息告知数据提供员数据被驳回或废弃了
     *
     * @param bizDataStatus    业务数据状态
     * @param type             列表类型
     * @param infoMap          收件人ID及业务数据模板名称信息
     * @param bizItemGroupId   业务数据模板ID
     */
    public static void sendMessageOfRejectOrDiscard(String bizDataStatus, String type, Map<Long, Set<String>> infoMap, Long bizItemGroupId) {
        // A null or empty map sends nothing and builds no URL.
        if (infoMap == null || infoMap.isEmpty()) {
            return;
        }

        String actionName;
        // Only the SALARY_REJECT and HSAS_DISABLED status codes produce a message. Every other
        // status, null included, returns without sending.
        if (BizDataStatusEnum.SALARY_REJECT.getCode().equals(bizDataStatus)) {
            actionName = HPDIResMgrBusiness.getMsgOfReject();
        } else if (BizDataStatusEnum.HSAS_DISABLED.getCode().equals(bizDataStatus)) {
            actionName = HPDIResMgrBusiness.getMsgOfDiscard();
        } else {
            return;
        }

        String clientUrl = UrlService.getDomainContextUrl();
        String url;
        // The "horizontal" type links to the horizontal list filtered by template. Any other type
        // links to the vertical list and passes type itself as the tab value. For example,
        // "horizontal" with bizItemGroupId 100 gives clientUrl +
        // "/index.html?formId=hpdi_bizdataherizonlist&bizitemgroup=100". A null id is appended as
        // the text "null".
        if ("horizontal".equals(type)) {
            url = clientUrl + HORIZONTAL_URL + "&bizitemgroup=" + bizItemGroupId;
        } else {
            url = clientUrl + VERTICAL_URL + "&tab=" + type;
        }

        // The status filter is appended to both URL forms, so the opened list shows only data in
        // the status that triggered the message.
        url = url + "&bizdatastatus=" + bizDataStatus;

        // Each map entry becomes one message, so the batch holds exactly as many messages as there
        // are receivers.
        List<MessageInfo> messages = new ArrayList<>(infoMap.size());
        for (Map.Entry<Long, Set<String>> entry : infoMap.entrySet()) {
            messages.add(assembleMessageInfo(url, actionName, entry.getKey(), entry.getValue()));
        }
        MessageCenterServiceHelper.batchSendMessages(messages);
    }


    /**
    * 封装消息信息
     *
    * @param receiverId 接收人Id
    * @param bizItemGroupNames 业务数据模板
    *
    * @return kd.bos.workflow.engine.msg.info.MessageInfo
    */
    private static MessageInfo assembleMessageInfo(String url, String actionName, Long receiverId, Set<String> bizItemGroupNames) {
        MessageInfo messageInfo = new MessageInfo();

        // The title template gets actionName as argument 0. The content template gets the joined
        // template names as argument 0 and actionName as argument 1.
        String msgTitle = HPDIResMgrBusiness.getTitleOfWithdrawOrReject();
        String msgContent = HPDIResMgrBusiness.getMsgOfWithdrawOrReject();

        msgTitle = MessageFormat.format(msgTitle, actionName);
        // The names are joined with a full-width semicolon in the Set's iteration order. An empty
        // set yields an empty string for argument 0.
        msgContent = MessageFormat.format(msgContent,
                bizItemGroupNames.stream().collect(Collectors.joining("；")), actionName);

        ILocaleString title = new LocaleString();
        title.setLocaleValue(msgTitle);

        ILocaleString content = new LocaleString();
        content.setLocaleValue(msgContent);

        // Each message targets a single user, the key of the map entry.
        List<Long> receivers = new ArrayList<>(1);
        receivers.add(receiverId);

        ILocaleString tag = new LocaleString();
        tag.setLocaleValue(HPDIResMgrBusiness.getMsgOfHsasBizData());

        messageInfo.setMessageTitle(title);
        messageInfo.setMessageContent(content);
        messageInfo.setUserIds(receivers);
        messageInfo.setType("message");
        messageInfo.setMessageTag(tag);

        messageInfo.setEntityNumber("hpdi_bizdata");
        // The params map is always empty. It is set so that the message carries a params map
        // rather than none.
        Map<String, Object> param = new HashMap<>(16);
        messageInfo.setParams(param);
        messageInfo.setSenderName(HPDIResMgrBusiness.getMsgOfSystemSending());
        messageInfo.setBizDataId(-1L);
        messageInfo.setNestAppid("hpdi");

        messageInfo.setContentUrl(url);

        return messageInfo;
    }
}
