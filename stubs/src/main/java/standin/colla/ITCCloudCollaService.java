// Stand-in for the itc app's collaboration-task service (see CloudCollaService).
package standin.colla;

public class ITCCloudCollaService extends CloudCollaService {

    public ITCCloudCollaService() {
        super("itc");
    }
}
