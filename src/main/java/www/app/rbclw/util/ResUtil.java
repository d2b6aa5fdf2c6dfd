package www.app.rbclw.util;

import java.util.ArrayList;
import java.util.List;

import www.app.rbclw.model.CarBean;

/**
 * The car models. Ids are the icon / CarModel numbers the server stores; each logo is a file in
 * assets.
 */
public class ResUtil {

	public static List<CarBean> getMap() {
		List<CarBean> list = new ArrayList<CarBean>();
		list.add(new CarBean(1, "Sedan", "car/1.png"));
		list.add(new CarBean(2, "Hatchback", "car/2.png"));
		list.add(new CarBean(3, "SUV", "car/3.png"));
		list.add(new CarBean(4, "MPV", "car/4.png"));
		list.add(new CarBean(5, "Coupe", "car/5.png"));
		list.add(new CarBean(6, "Pickup", "car/6.png"));
		return list;
	}
}
