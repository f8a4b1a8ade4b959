/*
 * Dialog for editing the API endpoint (host, protocol, port, servlet path) plus a company code
 * kept in the gateway field. newInstance fills the fields from the current ServiceApi
 * configuration. onCreateDialog then overrides them with any values saved in the bundle and binds
 * the widgets so that edits write straight back into the fields. onSaveInstanceState writes the
 * fields out under the same keys. Each button passes its DialogInterface code to the inherited
 * onClick and then dismisses. The creating activity, set as mListener, can read the result through
 * the getters.
 */
package com.ralvadex.ui.cover;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvadex.common.R;
import com.ralvadex.ui.BaseActivity;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.util.Constants;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.api.ServiceApi;

/**
 * Implementation of API url config dialog
 */
public class ApiConfigDialog extends BaseDialog {

    /**
     * Set only in newInstance; onCreateDialog uses it to load the protocol and port string arrays
     * into the spinners.
     */
    private BaseActivity ctx;
    /**
     * gateway is written only when OK is pressed or on restore from the bundle; host starts from
     * the API config and then follows every edit of the host field.
     */
    private String gateway, host;

    private String protocol;
    /**
     * 0 stands for no port configured, because newInstance uses orElse(0) and a null spinner item
     * also sets 0.
     */
    private int port;

    private String servlet;

    /**
     * Sets the tag and listener, marks the dialog cancelable through the arg_cancel argument, and
     * copies the current ServiceApi host, protocol, port and servlet so the form opens with the
     * active settings.
     */
    public static ApiConfigDialog newInstance(BaseActivity context, String tag) {
        ApiConfigDialog f = new ApiConfigDialog();
        f.ctx = context;
        f.mTag = tag;
        f.mListener = context;

        Bundle args = new Bundle();
        args.putBoolean("arg_cancel", true);
        f.setArguments(args);
        ApiManager apiManager = ApiManager.getInstance(context);

        ServiceApi api = apiManager.getServiceApi();

        f.host = api.host.get();
        f.protocol = api.protocol.get();
        f.port = api.port.orElse(0);
        f.servlet = api.app.get();

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // After recreation, saved values replace the ones from newInstance. Each key is checked on
        // its own, so a missing key keeps the current field value.
        if (bundle != null) {
            if (bundle.containsKey(Constants.EX_GATEWAY)) {
                gateway = bundle.getString(Constants.EX_GATEWAY);
            }
            if (bundle.containsKey(Constants.EX_API_HOST)) {
                host = bundle.getString(Constants.EX_API_HOST);
            }
            if (bundle.containsKey(Constants.EX_API_PROTOCOL)) {
                protocol = bundle.getString(Constants.EX_API_PROTOCOL);
            }
            if (bundle.containsKey(Constants.EX_API_PORT)) {
                port = bundle.getInt(Constants.EX_API_PORT, 0);
            }
            if (bundle.containsKey(Constants.EX_API_SERVLET)) {
                servlet = bundle.getString(Constants.EX_API_SERVLET);
            }
        }

        // The base dialog is created first and only then given this layout, so every findViewById
        // below searches the api_config_layout views.
        Dialog d = super.onCreateDialog(bundle);

        d.setContentView(R.layout.api_config_layout);
        d.setTitle(R.string.title_api_config);

        final Button ok = (Button) d.findViewById(R.id.button_ok);
        final Button cancel = (Button) d.findViewById(R.id.button_cancel);
        final Button defaultButton = (Button) d.findViewById(R.id.button_default);
        final EditText companyCode = (EditText) d
                .findViewById(R.id.api_company_code);
        final EditText hostEdit = (EditText) d.findViewById(R.id.api_host);
        final EditText servletEdit = (EditText) d.findViewById(R.id.api_servlet);
        Spinner protocols = (Spinner) d.findViewById(R.id.api_protocols);
        Spinner ports = (Spinner) d.findViewById(R.id.api_ports);

        // Null or empty values leave the fields exactly as inflated; the company code field is
        // never prefilled, even when gateway was restored.
        if (!TextUtils.isEmpty(host)) {
            hostEdit.setText(host);
        }
        if (!TextUtils.isEmpty(servlet)) {
            servletEdit.setText(servlet);
        }

        // Inside the anonymous listeners "this" is the listener, so the dialog is captured here to
        // call onClick and dismiss.
        final ApiConfigDialog instance = this;

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // gateway is read from the company code field only here, before the positive code
                // is reported, so anything reading getGateway after OK gets the trimmed text.
                setGateway(TextUtil.trimText(companyCode));
                instance.onClick(DialogInterface.BUTTON_POSITIVE);
                instance.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                instance.onClick(DialogInterface.BUTTON_NEGATIVE);
                instance.dismiss();
            }
        });

        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The neutral code is reported and the dialog closes; this dialog clears no fields
                // itself for the default action.
                instance.onClick(DialogInterface.BUTTON_NEUTRAL);
                instance.dismiss();
            }
        });

        companyCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Android passes a null event for soft-keyboard actions such as Done, so both that
                // and a hardware Enter key-down trigger OK. Returning false leaves the editor's
                // default handling in place.
                if (event == null || (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    ok.performClick();
                }
                return false;
            }
        });

        hostEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keeping host in step with every edit means onSaveInstanceState and getApiHost
                // reflect the current text without reading the view on OK.
                host = editable.toString().trim();
            }
        });

        servletEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                servlet = editable.toString().trim();
            }
        });

        servletEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event == null || (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // The trimmed servlet text is stored before the OK click, so it is already set
                    // when the positive code is reported.
                    setServlet(TextUtil.trimText(servletEdit));
                    ok.performClick();
                }
                return false;
            }
        });

        ArrayAdapter<CharSequence> adapterP = ArrayAdapter.createFromResource(this.ctx, R.array.api_protocols, android.R.layout.simple_spinner_item);
        adapterP.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        protocols.setAdapter(adapterP);
        // getPosition returns -1 when protocol is null or not in the array, and the spinner then
        // stays on its first entry. Selecting without animation avoids a visible jump when the
        // dialog opens.
        int protocolPosition = adapterP.getPosition(protocol);
        if (protocolPosition >= 0) {
            protocols.setSelection(protocolPosition, false);
        }
        protocols.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Spinners also call this for the initial selection after layout, so the shown
                // entry is written back into protocol even if the user never touches it.
                Object obj = adapterView.getItemAtPosition(i);
                if (obj != null) {
                    setProtocol(obj.toString());
                } else {
                    setProtocol(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ArrayAdapter<CharSequence> adapterPort = ArrayAdapter.createFromResource(this.ctx, R.array.api_ports, android.R.layout.simple_spinner_item);
        adapterPort.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ports.setAdapter(adapterPort);
        // The port is matched as text. For example, 443 looks up "443", and the default 0 looks up
        // "0", which selects nothing unless the array contains it.
        int portPosition = adapterPort.getPosition(String.valueOf(port));
        if (portPosition >= 0) {
            ports.setSelection(portPosition, false);
        }
        ports.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Object obj = adapterView.getItemAtPosition(i);
                if (obj != null) {
                    try {
                        // Non-numeric entries throw and are ignored, and values of 0 or less are
                        // skipped. In both cases the previous port is kept.
                        int tmpPort = Integer.parseInt(obj.toString());
                        if (tmpPort > 0) {
                            setApiPort(tmpPort);
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                } else {
                    setApiPort(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        TextView gw = (TextView) d.findViewById(R.id.gatewayUpgrade);
        if (gw != null) {
            // LinkMovementMethod makes links inside this optional text view clickable; layouts
            // without the view skip it.
            gw.setMovementMethod(LinkMovementMethod.getInstance());
        }

        return d;
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            // These keys must match the ones read back in onCreateDialog, or restored dialogs fall
            // back to the newInstance values.
            bundle.putString(Constants.EX_GATEWAY, gateway);
            bundle.putString(Constants.EX_API_HOST, host);
            bundle.putString(Constants.EX_API_PROTOCOL, protocol);
            bundle.putInt(Constants.EX_API_PORT, port);
            bundle.putString(Constants.EX_API_SERVLET, servlet);
        }
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getApiHost() {
        return host;
    }

    public void setApiHost(String apiHost) {
        this.host = apiHost;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String s) {
        protocol = s;
    }

    public int getApiPort() {
        return port;
    }

    public void setApiPort(int p) {
        port = p;
    }

    public String getServlet() {
        // Null or empty servlet reads back as "api", but the field itself stays empty, so
        // onSaveInstanceState still saves the raw value.
        if (!TextUtils.isEmpty(servlet)) {
            return servlet;
        } else {
            return "api";
        }
    }

    public void setServlet(String servlet) {
        this.servlet = servlet;
    }
}
