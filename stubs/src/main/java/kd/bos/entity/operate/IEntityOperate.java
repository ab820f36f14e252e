// Stand-in for the host platform's entity operation seen from a form: the form runtime's operation implements it.
package kd.bos.entity.operate;

public interface IEntityOperate {

    void setCancelRefresh(boolean cancelRefresh);
}
