/*
 * Builds the settings home screen as a grid of icon buttons laid out in code and split across two
 * pages of a ViewFlipper that the user swipes between. init collects the entries through AddList
 * and pads the list to a multiple of three. It then places them three per row: the first nine go
 * into the left page's table and the rest into the right page, which is added only when there are
 * more than nine. Touches go to a GestureDetector whose onFling flips pages. The back key and the
 * exit entry share dialog(), which stops two background services and kills the process on
 * confirmation.
 */
package www.app.rbclw.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import www.app.rbclw.R;
import www.app.rbclw.model.HomeItem;
import www.app.rbclw.service.Alert;
import www.app.rbclw.service.Message;
import www.app.rbclw.util.AppData;

public class SettingActivity extends Activity implements GestureDetector.OnGestureListener {
    /**
     * Grid entries in display order; init appends filler items whose title is 0 to complete the
     * last row.
     */
    private List<HomeItem> listHome;
    private ViewFlipper fl;

    private GestureDetector detector;
    private LinearLayout llLeft, llRight;
    /**
     * Minimum horizontal distance in pixels between the down point and the up point for onFling to
     * treat a swipe as a page change.
     */
    private static final int FLING_MIN_DISTANCE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting);
        init();
    }

    /**
     * Each call appends one entry, so the order of AddList calls in init fixes each entry's cell
     * and page.
     */
    private void AddList(int icon, int title, View.OnClickListener listener) {
        HomeItem item = new HomeItem();
        item.icon = icon;
        item.title = title;
        item.listener = listener;
        listHome.add(item);
    }

    private void init() {
        // Clears the lock flag on entry; StartTimeActivity's onResume shows the unlock screen only
        // when this flag and a saved pattern are both set.
        AppData.GetInstance(this).setLock(false);
        fl = findViewById(R.id.fl);
        // This activity is the gesture listener; onTouchEvent forwards touches to this detector,
        // which calls back into onDown and onFling.
        detector = new GestureDetector(this);
        listHome = new LinkedList<HomeItem>();
        // Both pages are inflated without a parent. Only llLeft joins the flipper here; llRight is
        // added at the end of init, and only when more than nine entries exist.
        llLeft = (LinearLayout) getLayoutInflater().inflate(R.layout.home_left, null);
        llRight = (LinearLayout) getLayoutInflater().inflate(R.layout.home_right, null);
        fl.addView(llLeft);
        AddList(R.mipmap.btn_zhiling_normal, R.string.commandInfo, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, CommandActivity.class));
            }
        });
        AddList(R.mipmap.btn_tixing_normal, R.string.alarmInfo, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, AlarmSetting.class));
            }
        });
        AddList(R.mipmap.btn_message_normal, R.string.alarmMsg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored hire date gates this entry. It parses to midnight of that day, so a
                // hire date equal to today is already before the current time and shows the
                // renewal prompt instead of the message list.
                String hireDate = AppData.GetInstance(SettingActivity.this).getHireDate();
                SimpleDateFormat one = new SimpleDateFormat("yyyy-MM-dd");
                Date date1 = new Date(System.currentTimeMillis());
                try {
                    Date date2 = one.parse(hireDate);
                    if (date2.before(date1)) {
                        // Confirm only closes the prompt; the renew button opens PayActivity.
                        new AlertDialog.Builder(SettingActivity.this).setTitle(R.string.promot).setMessage(R.string.owe_tips)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(R.string.xufei, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent _intent = new Intent();
                                        _intent.setClass(SettingActivity.this, PayActivity.class);
                                        startActivity(_intent);
                                    }
                                }).show();
                    } else {
                        startActivity(new Intent(SettingActivity.this, AlarmMsg.class));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        AddList(R.mipmap.btn_car_normal, R.string.carManager, new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Same hire-date gate as the alarm message entry, but a valid date leads to
                // CarManager.
                String hireDate = AppData.GetInstance(SettingActivity.this).getHireDate();
                SimpleDateFormat one = new SimpleDateFormat("yyyy-MM-dd");
                Date date1 = new Date(System.currentTimeMillis());
                try {
                    Date date2 = one.parse(hireDate);
                    if (date2.before(date1)) {
                        new AlertDialog.Builder(SettingActivity.this).setTitle(R.string.promot).setMessage(R.string.owe_tips)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(R.string.xufei, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent _intent = new Intent();
                                        _intent.setClass(SettingActivity.this, PayActivity.class);
                                        startActivity(_intent);
                                    }
                                }).show();
                    } else {
                        startActivity(new Intent(SettingActivity.this, CarManager.class));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        AddList(R.mipmap.btn_chongzhi_normal, R.string.renew, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, PayActivity.class));
            }
        });
        AddList(R.mipmap.btn_shoushi_normal, R.string.gesturePwd, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, GestureSetActivity.class));
            }
        });
        AddList(R.mipmap.btn_about_normal, R.string.aboutUs, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, AboutActivity.class));
            }
        });
        AddList(R.mipmap.btn_genghuan_normal, R.string.changeCar, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent in = new Intent(SettingActivity.this, Register3.class);
                in.putExtra("type", 0);
                startActivity(in);
            }
        });
        AddList(R.mipmap.btn_start_time_normal, R.string.startTime, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, StartTimeActivity.class));
            }
        });
        AddList(R.mipmap.btn_password_normal, R.string.changePwd, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, ChangePwdActivity.class));
            }
        });
        AddList(R.mipmap.btn_logout_normal, R.string.exit, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog();
            }
        });
        // Pads the list with empty HomeItems (title 0) until every row has three cells. The eleven
        // entries above get one filler, making 12: three rows on the left page and one on the
        // right.
        while (listHome.size() % 3 != 0) {
            listHome.add(new HomeItem());
        }
        TableLayout tablelayout = llLeft.findViewById(R.id.home_tableLayout_left);
        TableRow tr = null;
        for (int i = 0; i < listHome.size(); i++) {
            // 每3个一行
            if (i == 9) {
                tablelayout = llRight.findViewById(R.id.home_tableLayout_right);
            }
            // A new row starts at every multiple of three. Because index 0 is a multiple of three,
            // tr is always set before tr.addView uses it.
            if (i % 3 == 0) {
                tr = new TableRow(this);
                TableLayout.LayoutParams trParams = new TableLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                trParams.weight = 1;
                // Every row after the first on a page gets a 10dp top margin; the i != 9 test
                // exempts the first row of the right page.
                if (i / 3 > 0 && i != 9)
                    trParams.setMargins(0, dip2px(this, 10), 0, 0);
                tr.setLayoutParams(trParams);
                // 添加到表格中
                tablelayout.addView(tr);
            }
            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            TableRow.LayoutParams llParams = new TableRow.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Equal weights make the three cells of a row share its width evenly.
            llParams.weight = 1;
            ll.setLayoutParams(llParams);
            // A title of 0 marks a filler, which gets only an empty, unclickable label of the same
            // size, so the row keeps its spacing.
            if (listHome.get(i).title != 0) {
                Button icon = new Button(this);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                        dip2px(this, 60), dip2px(this, 60));
                iconParams.gravity = Gravity.CENTER_HORIZONTAL;
                icon.setLayoutParams(iconParams);
                icon.setBackgroundResource(listHome.get(i).icon);
                icon.setOnClickListener(listHome.get(i).listener);
                ll.addView(icon);
                TextView title = new TextView(this);
                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                        dip2px(this, 70), dip2px(this, 20));
                titleParams.gravity = Gravity.CENTER_HORIZONTAL;
                // The top margin is in dp, but the bottom margin of 20 is in raw pixels.
                titleParams.setMargins(0, dip2px(this, 10), 0, 20);
                title.setLayoutParams(titleParams);
                title.setGravity(Gravity.CENTER_HORIZONTAL);
                title.setTextColor(this.getResources().getColor(R.color.mainColor));
                title.setText(listHome.get(i).title);
                // The icon and the label both run the entry's listener, so a tap on either opens
                // the same screen.
                title.setOnClickListener(listHome.get(i).listener);
                ll.addView(title);
            } else {
                TextView title = new TextView(this);
                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                        dip2px(this, 70), dip2px(this, 20));
                titleParams.gravity = Gravity.CENTER_HORIZONTAL;
                titleParams.setMargins(0, dip2px(this, 10), 0, 20);
                title.setLayoutParams(titleParams);
                title.setGravity(Gravity.CENTER_HORIZONTAL);
                title.setTextColor(this.getResources().getColor(R.color.mainColor));
                ll.addView(title);
            }
            tr.addView(ll);
        }
        // With 12 items the right page is added and swiping switches between two pages; with nine
        // or fewer the flipper holds only the left page.
        if (listHome.size() > 9) fl.addView(llRight);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The repeat-count check opens the dialog only on the first key-down, not on auto-repeat
        // while the key is held. Returning true for every back-key event stops the default back
        // handling from finishing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            dialog();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    protected void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sure_exit);
        builder.setTitle(R.string.prompt);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both services are stopped through explicit intents before the process ends.
                dialog.dismiss();
                Intent s1Intent = new Intent(SettingActivity.this, Message.class);
                s1Intent.setPackage(getPackageName());
                Intent s2Intent = new Intent(SettingActivity.this, Alert.class);
                s2Intent.setPackage(getPackageName());
                stopService(s1Intent);
                stopService(s2Intent);
                // Ends the whole process rather than finishing this activity, so every activity
                // running in this process goes with it.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch events that reach the activity are handed to the detector, and its result decides
        // whether the event counts as handled.
        return detector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true claims the gesture, so the detector keeps receiving its later events and
        // can report a fling.
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;
        // A positive difference means the finger moved left. For example, down at x=400 and up at
        // x=250 gives 150, which is over 100, so the next page slides in with the push-left
        // animations. A move of 150 to the right gives -150 and shows the previous page.
        if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE) {
            fl.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
            fl.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
            fl.showNext();
            result = true;
        } else if (e1.getX() - e2.getX() < -FLING_MIN_DISTANCE) {
            fl.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
            fl.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
            fl.showPrevious();
            result = true;
        }
        return result;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel: 60dp at density 1.5 gives 60*1.5+0.5
     * = 90.5, and the cast truncates it to 90.
     */
    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }
}
