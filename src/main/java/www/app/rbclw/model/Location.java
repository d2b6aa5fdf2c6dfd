package www.app.rbclw.model;

public class Location {

	// / <summary>
	// / 设备编号
	// / </summary>
	public int deviceid;

	// / <summary>
	// / 纬度
	// / </summary>
	public double lat;

	// / <summary>
	// / 经度
	// / </summary>
	public double lng;

	// / <summary>
	// / 时间
	// / </summary>
	public String time;

	// / <summary>
	// / 速度
	// / </summary>
	public double speed;

	public String course;
	
	public String name;
	
	public int status;
	
	public int dataType;
	
}
