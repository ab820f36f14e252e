// Stand-in for the SDK extension point of the business-data bill entries; the defaults do nothing.
package kd.sdk.swc.hpdi.business.extpoint.bizdatabill;

import kd.sdk.swc.hpdi.common.events.bizdatabill.AfterAddFieldContainerEvent;
import kd.sdk.swc.hpdi.common.events.bizdatabill.BizDataAddEntryFieldArgs;

public interface IBizDataBillEntryExtService {

    default void setAddEntryFieldValue(BizDataAddEntryFieldArgs event) {
    }

    default void afterAddFieldContainer(AfterAddFieldContainerEvent event) {
    }
}
