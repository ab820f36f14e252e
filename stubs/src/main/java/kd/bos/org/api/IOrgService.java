// Stand-in for the host platform's organisation service (obtained from ServiceFactory).
package kd.bos.org.api;

import java.util.List;
import java.util.Map;

public interface IOrgService {

    Map<Long, Long> getRootOrgId(List<Long> viewIds);
}
