// Stand-in for the hcsi app's collaboration-task service (see CloudCollaService).
package standin.colla;

public class HCSICloudCollaService extends CloudCollaService {

    public HCSICloudCollaService() {
        super("hcsi");
    }
}
