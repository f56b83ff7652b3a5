/*
 * A dialog that scans for Bluetooth LE devices and lets the user pick one. The public constructor
 * applies the dialog style and stores the listener; onCreate binds the list, the scan button and
 * the click handlers. Pressing scan starts a scan whose results are added to the adapter once per
 * address; stopping the dialog ends the scan with the same callback, and tapping a row dismisses
 * the dialog before passing the chosen device to the listener.
 */
package com.aldevo.appcontrol.util;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldevo.appcontrol.bean.BleDevice;
import com.aldevo.appcontrol.bluetooth.BleHelper;
import com.lorlania.satellite_temp.R;

import java.util.ArrayList;
import java.util.List;

public class SearchDeviceDialog extends Dialog {
    private BleHelper bleHelper;
    private IDeviceSelectedListener deviceSelectedListener;
    private Activity context;
    private LayoutInflater inflater;
    private TextView tvTitle;
    private ProgressBar pb;
    private Button btnScan;
    private ListView listView;
    private BleAdapter adapter;

    /**
     * context 上下文对象
     * themeResId dialog样式,这个是一般的配法
     */
    private SearchDeviceDialog(Activity context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public SearchDeviceDialog(Activity context, IDeviceSelectedListener deviceSelectedListener) {
        this(context, R.style.searchDeviceDialog);
        this.deviceSelectedListener = deviceSelectedListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        // The helper is fetched here rather than in the constructor, so it is first available once
        // the dialog is created.
        bleHelper = BleHelper.getInstance(context);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        pb = (ProgressBar) findViewById(R.id.pb);
        btnScan = (Button) findViewById(R.id.button_scan);
        listView = (ListView) findViewById(R.id.list);
        adapter = new BleAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
        btnScan.setOnClickListener(onClickListener);
        // Touches outside the dialog do not close it.
        setCanceledOnTouchOutside(false);
    }


    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == btnScan) {
                // getBluetoothLeScanner returns null while Bluetooth is off, in which case the
                // button does nothing and no progress is shown.
                BluetoothLeScanner scanner = bleHelper.getBluetoothAdapter().getBluetoothLeScanner();
                if (scanner != null) {
                    pb.setVisibility(View.VISIBLE);
                    scanner.startScan(scanCallback);
                }
            }
        }
    };

    /**
     * Kept as a field because stopScan must receive the same callback object that startScan was
     * given.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BleDevice device = new BleDevice();
            device.deviceName = result.getDevice().getName();
            device.address = result.getDevice().getAddress();
            // The list is redrawn only when a new address was actually added, not for repeated
            // advertisements from a known device.
            if (adapter.addBleDevice(device)) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * 对话框关闭时停止扫描
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Stops the scan however the dialog is closed, so results cannot keep arriving after it is
        // gone.
        BluetoothLeScanner scanner = bleHelper.getBluetoothAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        pb.setVisibility(View.GONE);
    }
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // The dialog is dismissed first; the item is still read afterwards from the adapter,
            // which keeps its list.
            SearchDeviceDialog.this.dismiss();
            BleDevice bleDevice = (BleDevice) parent.getItemAtPosition(position);

            if (deviceSelectedListener != null) {
                deviceSelectedListener.onDeviceSelected(bleDevice);
            }
        }
    };


    /**
     * 蓝牙适配器
     */
    class BleAdapter extends BaseAdapter {
        /**
         * Filled in discovery order; entries stay until clearData is called.
         */
        private List<BleDevice> list = new ArrayList<>();

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public BleDevice getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Row views are reused: a new row is inflated and its holder stored in the tag only
            // when no recycled view is given.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_device_item, null);
                holder = new ViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tvMac = (TextView) convertView.findViewById(R.id.tv_mac);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            BleDevice device = getItem(position);
            holder.tvName.setText(device.deviceName);
            holder.tvMac.setText(device.address);

            return convertView;
        }

        /**
         * 添加一个蓝牙设备
         *
         * @param device 要添加的蓝牙设备
         * @return true：添加成功 false：已存在
         */
        public boolean addBleDevice(BleDevice device) {
            boolean exist = false;
            for (BleDevice d : list) {
                // Devices count as duplicates when their address strings are exactly equal; the
                // name is not compared and may be null.
                if (d.address.equals(device.address)) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                list.add(device);
                return true;
            }
            return false;
        }

        /**
         * Returns the live list itself, so changes made through it affect the adapter directly.
         */
        public List<BleDevice> getData() {
            return list;
        }

        /**
         * 清空数据
         */
        public void clearData() {
            // Only empties the list; the ListView shows the change after notifyDataSetChanged is
            // called.
            list.clear();
        }

        class ViewHolder {
            TextView tvName, tvMac;
        }
    }


    public interface IDeviceSelectedListener {
        void onDeviceSelected(BleDevice device);
    }
}
