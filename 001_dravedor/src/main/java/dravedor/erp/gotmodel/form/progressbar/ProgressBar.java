/*
 * Drives a client-side progress bar by messages: every public action sets the command and any
 * fields it takes, serializes the whole object with fastjson into a MessageObject of type
 * "ProgressBar", and sends it through MessageRun to the user and session of UserSession.current().
 * Each message carries the full state, so update and close repeat the title, total and mode last
 * set. Nothing enforces an order of calls, and the constructor sends nothing.
 */
package dravedor.erp.gotmodel.form.progressbar;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.message.MessageObject;
import dravedor.erp.framework.message.MessageRun;
import dravedor.erp.framework.security.UserSession;

public class ProgressBar{
	/**
	 * 标题
	 */
	private String title;
	
	/**
	 * 总量
	 * 
	 * loaded/total用于进度条显示总体进度
	 */
	private long total;
	
	/**
	 * 已完成量
	 */
	private long loaded;
	
	/**
	 * 提示信息
	 */
	private String text; 
	
	/**
	 * 进度条命令
	 * popUp/update/close
	 */
	private String cmd;

	/**
	 * 关闭模式 
	 * modalGlobal
	 * modalSelf
	 * modalNone
	 */
	private String modal = "modalGlobal";
	
	/**
	 * The three modal strings the popUp variants write; the modal field starts equal to
	 * MODAL_GLOBAL, and setModal accepts any string unchecked.
	 */
	private static final String MODAL_SELF    = "modalSelf";
	private static final String MODAL_GLOBAL  = "modalGlobal";
	private static final String MODAL_NONE    = "modalNone";

	/**
	 * 进度条是否可以手工关闭
	 */
	private boolean closeable = false;
	
	/**
	 * Only stores its arguments: loaded starts at 0, cmd at null, and no message is sent.
	 */
	public ProgressBar(String title,long total,String initText) {
		this.title = title;
		this.total = total;
		this.text  = initText;
	}
	
	public boolean getCloseable() {
		return closeable;
	}

	public void setCloseable(boolean closeable) {
		this.closeable = closeable;
	}
	
	public String getModal() {
		return modal;
	}

	public void setModal(String modal) {
		this.modal = modal;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public String getCmd() {
		return cmd;
	}

	public long getTotal() {
		return total;
	}

	public long getLoaded() {
		return loaded;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}
	
	public void setTotal(long total) {
		this.total = total;
	}

	public void setLoaded(long loaded) {
		this.loaded = loaded;
	}	
	
	/**
	 * 显示进度条
	 */
	public void popUp() {
		MessageObject mo = new MessageObject();
		mo.type = "ProgressBar";
		
		// Overwrites modal and closeable on every call, discarding values given earlier through
		// setModal or setCloseable; the other popUp variants differ only in these two values.
		setCmd("popUp");
		setModal(MODAL_GLOBAL);
		setCloseable(false);
		
		// Runs after the setters so the body carries the new command; fastjson reads the seven
		// public getters, getCloseable included despite its get prefix, so every instance field is
		// sent.
		mo.body = JSONObject.toJSONString(this);
		
		// UserSession.current() is read at send time, so the target is the session current then,
		// not the one at construction.
		MessageRun.sendMessage(UserSession.current().getUserId(), UserSession.current().getUserSessionId(), mo);
	}
	
	@Deprecated
	public void popUp_Closeable() {
		MessageObject mo = new MessageObject();
		mo.type = "ProgressBar";
		
		setCmd("popUp");
		setModal(MODAL_GLOBAL);
		setCloseable(true);
		
		mo.body = JSONObject.toJSONString(this);
		
		MessageRun.sendMessage(UserSession.current().getUserId(), UserSession.current().getUserSessionId(), mo);
	}
	
	public void popUp_ModalSelf() {
		MessageObject mo = new MessageObject();
		mo.type = "ProgressBar";
		
		setCmd("popUp");
		setModal(MODAL_SELF);
		setCloseable(false);
		
		mo.body = JSONObject.toJSONString(this);
		
		MessageRun.sendMessage(UserSession.current().getUserId(), UserSession.current().getUserSessionId(), mo);
	}
	
	@Deprecated
	public void popUp_ModalSelf_Closeable() {
		MessageObject mo = new MessageObject();
		mo.type = "ProgressBar";
		
		setCmd("popUp");
		setModal(MODAL_SELF);
		setCloseable(true);
		
		mo.body = JSONObject.toJSONString(this);
		
		MessageRun.sendMessage(UserSession.current().getUserId(), UserSession.current().getUserSessionId(), mo);
	}
	
	public void popUp_ModalNone() {
		MessageObject mo = new MessageObject();
		mo.type = "ProgressBar";
		
		setCmd("popUp");
		setModal(MODAL_NONE);
		setCloseable(false);
		
		mo.body = JSONObject.toJSONString(this);
		
		MessageRun.sendMessage(UserSession.current().getUserId(), UserSession.current().getUserSessionId(), mo);
	}
	
	@Deprecated
	public void popUp_ModalNone_Closeable() {
		MessageObject mo = new MessageObject();
		mo.type = "ProgressBar";
		
		setCmd("popUp");
		setModal(MODAL_NONE);
		setCloseable(true);
		
		mo.body = JSONObject.toJSONString(this);
		
		MessageRun.sendMessage(UserSession.current().getUserId(), UserSession.current().getUserSessionId(), mo);
	}
	
	/**
	 * Changes only loaded, with no bounds: with total 200, update(50) sends loaded 50, and
	 * update(250) or a total of 0 goes out as given.
	 */
	public void update(long loaded) {
		MessageObject mo = new MessageObject();
		mo.type = "ProgressBar";
		
		setCmd("update");
		setLoaded(loaded);
		
		mo.body = JSONObject.toJSONString(this);
		
		MessageRun.sendMessage(UserSession.current().getUserId(), UserSession.current().getUserSessionId(), mo);		
	}
	
	/**
	 * A null text is left out of the body, since fastjson skips null fields by default.
	 */
	public void update(long loaded,String text) {
		MessageObject mo = new MessageObject();
		mo.type = "ProgressBar";
		
		setCmd("update");
		setLoaded(loaded);
		setText(text);
		
		mo.body = JSONObject.toJSONString(this);
		
		MessageRun.sendMessage(UserSession.current().getUserId(), UserSession.current().getUserSessionId(), mo);
	}
	
	/**
	 * All four fields change before the single send, so the order of the setters does not matter.
	 */
	public void update(String title,long total,long loaded,String text) {
		MessageObject mo = new MessageObject();
		mo.type = "ProgressBar";
		
		setCmd("update");
		setLoaded(loaded);
		setTitle(title);
		setText(text);
		setTotal(total);
		
		mo.body = JSONObject.toJSONString(this);
		
		MessageRun.sendMessage(UserSession.current().getUserId(), UserSession.current().getUserSessionId(), mo);		
	}
	
	/**
	 * Sends the current state with cmd close and resets nothing, so the same object can pop up
	 * again later.
	 */
	public void close() {
		MessageObject mo = new MessageObject();
		mo.type = "ProgressBar";
		
		setCmd("close");
		mo.body = JSONObject.toJSONString(this);
		
		MessageRun.sendMessage(UserSession.current().getUserId(), UserSession.current().getUserSessionId(), mo);
	}
}
