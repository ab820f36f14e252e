// Stand-in for the hcdm app's collaboration-task service (see CloudCollaService).
package standin.colla;

public class HCDMCloudCollaService extends CloudCollaService {

    public HCDMCloudCollaService() {
        super("hcdm");
    }
}
