package www.app.rbclw.model;

public class Alarm {

	public int id;

	// / <summary>
	// / 报警信息
	// / </summary>
	public String alarmType;
	// / <summary>
	// / SN
	// / </summary>
	public String deviceName;
	// / <summary>
	// / 报警时间
	// / </summary>
	public String time;

	public String reTime;
	
	public boolean read;// 是否已读

}
