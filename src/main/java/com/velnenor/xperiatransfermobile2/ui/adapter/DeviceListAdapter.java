package com.velnenor.xperiatransfermobile2.ui.adapter;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.util.XTConstants;

import java.util.List;

/**
 * A class for Wi-Fi devices adapter for lists with discovered devices.
 */
public class DeviceListAdapter extends ArrayAdapter<WifiP2pDevice> {

    private List<WifiP2pDevice> mDevices;

    public DeviceListAdapter(Context context, List<WifiP2pDevice> devices) {
        // The list is shared with the superclass, so changes made through the adapter show up in
        // mDevices too.
        super(context, R.layout.wifi_pair_device_list_item, devices);
        this.mDevices = devices;
    }

    /**
     * Method used to get content associated with the discovered Wi-Fi network.
     *
     * @param contentRow Content row in a {@link android.widget.ListView}
     * @param holder Class in which content details are stored.
     */
    private void getContent(View contentRow, DeviceHolder holder) {
        holder.deviceName = (TextView) contentRow.findViewById(R.id.device_name);
        holder.deviceIcon = (ImageView) contentRow.findViewById(R.id.smartphone_icon);
    }

    /**
     * Method used to set content associated with the discovered Wi-Fi network.
     *
     * @param device Wi-Fi network device.
     * @param holder Class in which details of a content are stored.
     */
    private void setContent(WifiP2pDevice device, DeviceHolder holder) {
        holder.deviceName.setText(device.deviceName);
        // The drawable may be shared by every row, so the alpha can affect all icons using it.
        holder.deviceIcon.getDrawable().setAlpha(XTConstants.IMAGE_ALPHA_ENABLED); // 0.54 of 255
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final DeviceHolder deviceHolder;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // inflate the layout
            view = inflater.inflate(R.layout.wifi_pair_device_list_item, parent, false);
            deviceHolder = new DeviceHolder();
            getContent(view, deviceHolder);
            view.setTag(deviceHolder);
        } else {
            // view already defined, retrieve it
            deviceHolder = (DeviceHolder) view.getTag();
        }
        // Reads the backing list directly; a position past its end throws.
        setContent(mDevices.get(position), deviceHolder);

        return view;
    }

    /**
     * Class used to store information about discovered Wi-Fi devices.
     */
    public static class DeviceHolder {

        public TextView deviceName;
        public ImageView deviceIcon;
    }

}
