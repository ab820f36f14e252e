// Stand-in for the payroll app's person service: refreshes the payroll persons (hsas_person) from the HR employees (hrpi_employee) by employee number.
package standin.hsas;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class PersonService {

    @SuppressWarnings("unchecked")
    public Map<String, Object> syncData(Map<String, Object> param) {
        Collection<String> numbers = (Collection<String>) param.get("empnumbers");
        SWCDataServiceHelper persons = new SWCDataServiceHelper("hsas_person");
        List<String> missing = new ArrayList<>();
        List<DynamicObject> toSave = new ArrayList<>();
        for (String number : numbers) {
            DynamicObject[] employees = new SWCDataServiceHelper("hrpi_employee")
                .query(new QFilter[] {new QFilter("empnumber", "=", number)});
            if (employees.length == 0) {
                missing.add(number);
                continue;
            }
            DynamicObject employee = employees[0];
            DynamicObject[] existing = persons.query(new QFilter[] {new QFilter("empnumber", "=", number)});
            DynamicObject person = existing.length == 0 ? persons.generateEmptyDynamicObject() : existing[0];
            person.set("empnumber", number);
            person.set("employee", employee.getLong("id"));
            person.set("person", employee.getLong("person.id"));
            person.set("name", employee.getString("name"));
            toSave.add(person);
        }
        persons.save(toSave.toArray(new DynamicObject[0]));
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", missing.isEmpty());
        result.put("message", missing.isEmpty() ? null : "employee not found: " + String.join(",", missing));
        return result;
    }
}
