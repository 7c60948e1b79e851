/*
 * Event raised once a solution has loaded; the solution name is both the event source and the
 * value getSolutinName returns.
 */
package dravedor.erp.framework.event;

/**
 * 方案加载完成后触发的事件
 */
public class SolutionLoadedEvent extends ApplicationEvent {

    private String solutinName;

    public SolutionLoadedEvent(String solutionName) {
        super(solutionName);
        this.solutinName = solutionName;
    }

    public String getSolutinName() {
        return this.solutinName;
    }
}
