/*
 * Builds a calendar-period type with three monthly periods, an audited item group and one pay-node
 * window per period, then opens the all-periods form and reads its grid. With the checkbox ticked
 * the grid shows only the window containing the current time. Unticking it shows all three
 * windows, and ticking it again goes back to one row. Times are offsets from a single `now`, so
 * every assertion is exact.
 */
package kd.swc.hpdi.bizdata;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.swc.hpdi.HostTestCase;

/** The home page's all-periods grid: pay-node windows per item group, recent or all. */
public class BizDataBillAllPeriodsFormTest extends HostTestCase {

    @Test
    public void gridShowsTheNextOpenWindowAndAllWindowsWhenUnticked() {
        long now = System.currentTimeMillis();
        // One org is shared by the group and the pay-node rows, so they link through its id.
        DynamicObject org = row("bos_org", "name", "org");
        DynamicObject type = record("hsbs_calperiodtype", "number", "MONTH");
        // Period i runs from (i-2)*30 to (i-1)*30 days after now. That gives P1 = now-30..now, P2
        // = now..now+30 and P3 = now+30..now+60.
        for (int i = 1; i <= 3; i++) {
            addRow(type, "entryentity", "periodnumber", "P" + i, "periodname", "period " + i, "startdate",
                new Date(now + (i - 2) * 30 * DAY), "enddate", new Date(now + (i - 1) * 30 * DAY));
        }
        save(type);
        DynamicObject group = row("hsbs_bizitemgroup", "name", "grp", "enable", "1", "status", "C", "createorg", org,
            "calperiodtype", type);
        row("hsbs_bizitemgroup", "name", "draft", "enable", "1", "status", "A", "createorg", org, "calperiodtype", type);
        // Window i is centred on (i-2)*10 days with one DAY either side. That gives P1 =
        // now-11..now-9, P2 = now-1..now+1 and P3 = now+9..now+11 in days.
        for (int i = 1; i <= 3; i++) {
            row("hsas_paynodetime", "bizitemgroup", group.getLong("id"), "periodnumber", "P" + i, "calperiodtype",
                type.getLong("id"), "org", org.getLong("id"), "starttime", new Date(now + (i - 2) * 10 * DAY - DAY),
                "endtime", new Date(now + (i - 2) * 10 * DAY + DAY));
        }

        FormView view = FormView.openNew("hpdi_bizdatashowalltime");
        DynamicObjectCollection grid = view.getModel().getEntryEntity("entryentity");
        // Only P2's window contains now, so its start (now-DAY) is the one row shown while ticked.
        assertEquals(1, grid.size());
        assertEquals(type.getLong("id"), grid.get(0).getLong("calperiodtype.id"));
        assertEquals(new Date(now - DAY), grid.get(0).getDate("starttime"));
        assertEquals(group.getLong("id"), grid.get(0).getLong("bizitemgroup.id"));

        // Unticking makes the model rebuild the grid, so it is read again afterwards.
        view.getModel().setValue("checkboxfield", Boolean.FALSE);
        grid = view.getModel().getEntryEntity("entryentity");
        assertEquals(3, grid.size());
        // Rows are in period order, so the first row is P1 and its window opens at now-11*DAY.
        assertEquals(new Date(now - 11 * DAY), grid.get(0).getDate("starttime"));
        // The period text is the period's own start~end in ISO date form, not the window's. For P3
        // that is now+30..now+60 days.
        assertEquals(grid.get(2).getString("periodtext"), String.format("%tF~%tF", new Date(now + 30 * DAY),
            new Date(now + 60 * DAY)));

        view.getModel().setValue("checkboxfield", Boolean.TRUE);
        assertEquals(1, view.getModel().getEntryEntity("entryentity").size());
    }
}
