// Stand-in for the host platform's URL service: the client's base address, set by the system property standin.domainUrl.
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("standin.domainUrl", "http://localhost:8080");
    }
}
