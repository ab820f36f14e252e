// Stand-in for the host platform's request context: thread-local, with a default user, copyable.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String userAgent;

    private String client;

    private String traceId;

    private String tenantId = "tenant";

    private String tenantCode = "tenant";

    private String accountId = "account";

    private String userId = "1";

    private long orgId = 1L;

    private Lang lang = Lang.zh_CN;

    private String globalSessionId;

    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            CURRENT.set(rc);
        }
        return rc;
    }

    public static RequestContext create(boolean bind) {
        RequestContext rc = new RequestContext();
        if (bind) {
            CURRENT.set(rc);
        }
        return rc;
    }

    public static RequestContext copyAndSet(RequestContext from) {
        RequestContext rc = new RequestContext();
        rc.userAgent = from.userAgent;
        rc.client = from.client;
        rc.traceId = from.traceId;
        rc.tenantId = from.tenantId;
        rc.tenantCode = from.tenantCode;
        rc.accountId = from.accountId;
        rc.userId = from.userId;
        rc.orgId = from.orgId;
        rc.lang = from.lang;
        rc.globalSessionId = from.globalSessionId;
        CURRENT.set(rc);
        return rc;
    }

    static void bind(RequestContext rc) {
        CURRENT.set(rc);
    }

    public long getCurrUserId() {
        return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId);
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getClient() {
        return client;
    }

    public long getOrgId() {
        return orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }
}
