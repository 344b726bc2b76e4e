package br.com.torvelio.pdvdroid.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import app.sync.PosSession;
import br.com.torvelio.pdvdroid.R;

/**
 * The TEF terminal screen (screen layout 51). It shows the status reports that the sale device
 * sends to this one (HardwareService command 551, broadcast as "TefRequest"): the message, the
 * value and, when there is one, the QR code to pay with.
 */
public class TefLayoutActivity extends androidx.appcompat.app.AppCompatActivity
{
    public static Activity current;
    TextView tvTefMessage;
    TextView tvTefValue;
    ImageView ivTefQrCode;

    private final BroadcastReceiver tefReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            tvTefMessage.setText(intent.getStringExtra("Message"));
            tvTefValue.setText(intent.getStringExtra("Value"));
            String qrCode = intent.getStringExtra("QRCode");
            Bitmap bitmap = null;
            if (qrCode != null && !qrCode.isEmpty())
            {
                try
                {
                    bitmap = new BarcodeEncoder().encodeBitmap(qrCode, BarcodeFormat.QR_CODE, 500, 500);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            ivTefQrCode.setImageBitmap(bitmap);
            ivTefQrCode.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        current = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (PosSession.getInstance(this).getSettings().getPowerdownMode() == 1)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setContentView(R.layout.activity_tef_layout);
        tvTefMessage = findViewById(R.id.tvTefMessage);
        tvTefValue = findViewById(R.id.tvTefValue);
        ivTefQrCode = findViewById(R.id.ivTefQrCode);

        IntentFilter filter = new IntentFilter("TefRequest");
        if (Build.VERSION.SDK_INT >= 33)
        {
            registerReceiver(tefReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(tefReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        if (MainActivity.currentActivity != null)
        {
            MainActivity.currentActivity.finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        unregisterReceiver(tefReceiver);
        super.onDestroy();
    }
}
