package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Grants an employee one permission, named by its backoffice authorization id (see the
 * is...Permission checks of Employees).
 */
@Table(name = "EmployeeAuthorization")
public class EmployeeAuthorization extends Model {

    @Column(name = "employee")
    protected Employees employee;

    @Column(name = "authorization_id")
    protected int authorization_id;
}
