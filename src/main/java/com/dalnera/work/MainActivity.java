package com.dalnera.work;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import apk.MenuModService;

public class MainActivity extends Activity {



    public static String version = "v122";

    static {
        System.loadLibrary("gringoxpvsgarena");
    }

    public static boolean isOverlayEnabled(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public static void requestOverlayPermission(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }

    private static native void StartLogin(Context context, boolean isArmV8, boolean isLibNative);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isOverlayEnabled(this)) {
            requestOverlayPermission(this);
        }
        StartLogin(this, true, true);
        showSuccessDialog(MainActivity.this);



    }

    public static void showSuccessDialog(Context context) {
        // إنشاء لوحة (Dialog) مخصصة
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // جعل خلفية اللوحة شفافة لاستخدام الدرجة الدائرية فقط
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // إنشاء الحاوية الرئيسية
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(60, 60, 60, 60);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // ---------------------------------------------------------
        // تخصيص لون الخلفية والدرجة (حدود دائرية وانفكاك)
        // ---------------------------------------------------------
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#212121")); // لون الخلفية
        background.setCornerRadius(40); // مقدار الانفكاك (الدرجة الدائرية)
        mainLayout.setBackground(background);
        // ---------------------------------------------------------

        // عنصر العنوان
        TextView title = new TextView(context);
        title.setText("Hello, i am DEVONE X DEVTWO cheat !");
        title.setTextSize(24);


        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER_HORIZONTAL);


        // عنصر النص الرئيسي مع المعلومات المطلوبة
        TextView message = new TextView(context);
        String targetFilePath = "arm64-v8a";
        String appVersion = version;
        message.setText("APK Architecture: " + targetFilePath + "\nVersion: " + appVersion + "\n\nEnjoy our project made with love and care for my fans, in case of problem, share with us.");
        message.setTextSize(16);
        message.setTextColor(Color.LTGRAY);
        message.setGravity(Gravity.CENTER_HORIZONTAL);
        message.setPadding(0, 20, 0, 30);

        // زر CONTINUE
        Button okButton = new Button(context);
        okButton.setText("CONTINUE");
        okButton.setTextColor(Color.WHITE);
        // لون الزر البرتقالي
        okButton.setBackgroundColor(Color.parseColor("#FF9800"));
        okButton.setPadding(30, 20, 30, 20);

        // إعطاء الزر خلفية دائرية
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(Color.parseColor("#FF9800")); // نفس لون الزر
        btnBg.setCornerRadius(30);
        okButton.setBackground(btnBg);

        okButton.setOnClickListener(v -> {
            dialog.dismiss(); // إغلاق اللوحة
        });

        // إضافة العناصر للحاوية
        mainLayout.addView(title);
        mainLayout.addView(message);
        mainLayout.addView(okButton);


        dialog.setContentView(mainLayout);

        // ضبط عرض اللوحة لنزيد أو نقلل عرضها (exemple: 85% من عرض الشاشة)
        android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85); // 85% من عرض التليفون
        lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);

        // إظهار اللوحة
        dialog.setCancelable(false); // لمنع إغلاقه بالضغط خارج المربع
        dialog.show();
    }

    public void showErrorDialog(String customMessage) {
        // إنشاء لوحة (Dialog) مخصصة
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // جعل خلفية اللوحة شفافة لاستخدام الدرجة الدائرية فقط
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // إنشاء الحاوية الرئيسية
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(60, 60, 60, 60); // المسافة الداخلية للوحة
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // تخصيص لون الخلفية والدرجة (حدود دائرية)
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#212121")); // لون الخلفية (رمادي داكن)
        background.setCornerRadius(40); // مقدار الانفكاك (الدرجة الدائرية)
        mainLayout.setBackground(background);

        // عنصر عنوان "Aviso!"
        TextView title = new TextView(this);
        title.setText("Aviso!");
        title.setTextSize(24);


        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER_HORIZONTAL);

        // عنصر النص الرئيسي
        TextView message = new TextView(this);
        String appVersion = version;
        message.setText(customMessage + "\nVersion: " + appVersion + "\n\n");
        message.setTextSize(16);
        message.setTextColor(Color.LTGRAY);
        message.setGravity(Gravity.CENTER_HORIZONTAL);
        message.setPadding(0, 20, 0, 30); // إبعاد النص عن الزر

        // زر "TENTAR NOVAMENTE"
        Button okButton = new Button(this);
        okButton.setText("TENTAR NOVAMENTE");
        okButton.setTextColor(Color.WHITE);
        okButton.setPadding(30, 20, 30, 20);

        // إعطاء زر المحاولة لون خلفية دائري (برتقالي)
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(Color.parseColor("#FF9800"));
        btnBg.setCornerRadius(30);
        okButton.setBackground(btnBg);



        // إضافة العناصر للحاوية
        mainLayout.addView(title);
        mainLayout.addView(message);
        okButton.setOnClickListener(v -> {

            dialog.dismiss(); // إغلاق اللوحة
        });
        mainLayout.addView(okButton);

        dialog.setContentView(mainLayout);

        // ضبط عرض اللوحة (85% من عرض الشاشة)
        android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85); // 85% من عرض الجهاز
        lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);

        dialog.setCancelable(false); // لمنع الإغلاق بالضغط خارج اللوحة
        dialog.show();
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }

    public void StartMod(){
        Intent serviceIntent = new Intent(this, MenuModService.class);
        startService(serviceIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Intent serviceIntent = new Intent(this, MenuModService.class);
        stopService(serviceIntent);
    }




}
