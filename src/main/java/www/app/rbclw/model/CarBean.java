package www.app.rbclw.model;

/**
 * A car model: its id (the icon / CarModel number), its name and its logo file in assets.
 */
public class CarBean {
	private int id;
	private String name;
	private String url;

	public CarBean(int id, String name, String url) {
		this.id = id;
		this.name = name;
		this.url = url;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}
}
