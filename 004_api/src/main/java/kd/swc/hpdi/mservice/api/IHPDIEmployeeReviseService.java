package kd.swc.hpdi.mservice.api;

/**
 * 员工信息修订消息服务; the message itself arrives through the HR message-center interface that the
 * implementer also carries.
 */
public interface IHPDIEmployeeReviseService {

}
