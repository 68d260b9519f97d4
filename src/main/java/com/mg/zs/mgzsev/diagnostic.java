/*
 * Shows the fault codes held for each row of the shared fault table and decodes them into text. In
 * each row, column 1 holds the raw hex code string, column 2 an address, and columns 3 and 4 the
 * decoded text and the code count. onCreate reloads column 1 from the "FAULT" preferences, decodes
 * it and posts DiagnosticRefresher after one second. The Scan button hands the DIAGNOSTIC job to
 * the scheduler and blanks column 1, and onDestroy saves column 1 back under the same keys.
 */
package com.mg.zs.mgzsev;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.obd.DiagnosticAdapter;
import app.obd.DiagnosticRefresher;
import text.RowFormatter;

import java.util.Arrays;

import static faults.FaultTable.table;
import static faults.FaultTable.tableLength;

public class diagnostic extends Activity
{
    public ListView listView;

    public DiagnosticAdapter adapter;

    public boolean refreshDone = false;
    /**
     * Tap counter and last tapped row for the erase and restore sequences in
     * FaultItemClickListener.
     */
    public int clearStepCount = 0;
    public int clearStepItem = 0;
    public DiagnosticRefresher refreshTask;
    public Handler handler;

    /**
     * Decodes column 1 of each table row into the column 3 text and the column 4 count, looking
     * each code up in that row's pair of string-array resources. Each code takes 8 hex characters:
     * the first 4 give the code, characters 5 and 6 a suffix used only for the lookup, and the 8th
     * the status. Several codes are simply concatenated in one string.
     */
    public final void loadFaultDescriptions()
    {
        String[] codeTexts;
        String[] codeNumbers;
        String initCode = "";
        String faultText = "";
        String statusDTCS = "";
        String prefix = "";
        String suffix = "";
        int codeLength;

        int firstDigit = 0;
        for (int i = 0; i < tableLength; i++)
        {
            int codeCount = 0;
            // Rows 0 to 20 each have their own number and detail arrays, and row 21 and any later
            // row share the last pair. Each pair must stay index-aligned, because a match in the
            // number array picks the text at the same index.
            switch (i)
            {
                case 0:
                    codeNumbers = getResources().getStringArray(R.array.SDM_Num);
                    codeTexts = getResources().getStringArray(R.array.SDM_Detail);
                    break;

                case 1:
                    codeNumbers = getResources().getStringArray(R.array.SCU_Num);
                    codeTexts = getResources().getStringArray(R.array.SCU_Detail);
                    break;

                case 2:
                    codeNumbers = getResources().getStringArray(R.array.VCU_Num);
                    codeTexts = getResources().getStringArray(R.array.VCU_Detail);
                    break;

                case 3:
                    codeNumbers = getResources().getStringArray(R.array.TC_Num);
                    codeTexts = getResources().getStringArray(R.array.TC_Detail);
                    break;

                case 4:
                    codeNumbers = getResources().getStringArray(R.array.DCDC_Num);
                    codeTexts = getResources().getStringArray(R.array.DCDC_Detail);
                    break;

                case 5:
                    codeNumbers = getResources().getStringArray(R.array.BMS_Num);
                    codeTexts = getResources().getStringArray(R.array.BMS_Detail);
                    break;

                case 6:
                    codeNumbers = getResources().getStringArray(R.array.EVCC_Num);
                    codeTexts = getResources().getStringArray(R.array.EVCC_Detail);
                    break;

                case 7:
                    codeNumbers = getResources().getStringArray(R.array.TBOX_Num);
                    codeTexts = getResources().getStringArray(R.array.TBOX_Detail);
                    break;

                case 8:
                    codeNumbers = getResources().getStringArray(R.array.GW_Num);
                    codeTexts = getResources().getStringArray(R.array.GW_Detail);
                    break;

                case 9:
                    codeNumbers = getResources().getStringArray(R.array.EPB_Num);
                    codeTexts = getResources().getStringArray(R.array.EPB_Detail);
                    break;

                case 10:
                    codeNumbers = getResources().getStringArray(R.array.EPS_Num);
                    codeTexts = getResources().getStringArray(R.array.EPS_Detail);
                    break;

                case 11:
                    codeNumbers = getResources().getStringArray(R.array.SCS_Num);
                    codeTexts = getResources().getStringArray(R.array.SCS_Detail);
                    break;

                case 12:
                    codeNumbers = getResources().getStringArray(R.array.FVCM_Num);
                    codeTexts = getResources().getStringArray(R.array.FVCM_Detail);
                    break;

                case 13:
                    codeNumbers = getResources().getStringArray(R.array.FDR_Num);
                    codeTexts = getResources().getStringArray(R.array.FDR_Detail);
                    break;

                case 14:
                    codeNumbers = getResources().getStringArray(R.array.BCM_Num);
                    codeTexts = getResources().getStringArray(R.array.BCM_Detail);
                    break;

                case 15:
                    codeNumbers = getResources().getStringArray(R.array.PEPS_Num);
                    codeTexts = getResources().getStringArray(R.array.PEPS_Detail);
                    break;

                case 16:
                    codeNumbers = getResources().getStringArray(R.array.HVAC_Num);
                    codeTexts = getResources().getStringArray(R.array.HVAC_Detail);
                    break;

                case 17:
                    codeNumbers = getResources().getStringArray(R.array.ESCL_Num);
                    codeTexts = getResources().getStringArray(R.array.ESCL_Detail);
                    break;

                case 18:
                    codeNumbers = getResources().getStringArray(R.array.IPK_Num);
                    codeTexts = getResources().getStringArray(R.array.IPK_Detail);
                    break;

                case 19:
                    codeNumbers = getResources().getStringArray(R.array.FICM_Num);
                    codeTexts = getResources().getStringArray(R.array.FICM_Detail);
                    break;

                case 20:
                    codeNumbers = getResources().getStringArray(R.array.TPMS_Num);
                    codeTexts = getResources().getStringArray(R.array.TPMS_Detail);
                    break;

                default:
                    codeNumbers = getResources().getStringArray(R.array.RDA_Num);
                    codeTexts = getResources().getStringArray(R.array.RDA_Detail);
                    break;
            }

            initCode = table[i][1];
            codeLength = initCode.length();
            // Cleared for each row, so a row does not inherit the previous row's text, suffix or
            // status.
            faultText = "";
            statusDTCS = "";
            prefix = "";
            suffix = "";
            // A string of 3 characters or fewer holds no code. Lengths 2 and 3 get a special text
            // below, and anything shorter, such as the "-" default, leaves the text empty with a
            // count of 0.
            while (codeLength > 3)
            {
                try
                {
                    // A first character that is not a hex digit makes the row read "Not response".
                    // This replaces any codes already decoded in it, while codeCount still counts
                    // them.
                    firstDigit = Integer.parseInt(initCode.substring(0, 1), 16);
                }
                catch (NumberFormatException e)
                {
                    firstDigit = -1;
                }

                if (firstDigit != (-1))
                {
                    codeCount++;
                    // the first hex digit carries the system letter and the code's first digit
                    String category;
                    // The top two bits of the first digit pick the letter: 0xC is binary 1100, so
                    // 12 >> 2 = 3 gives "U".
                    switch (firstDigit >> 2)
                    {
                        case 0:
                            category = "P";
                            break;

                        case 1:
                            category = "C";
                            break;

                        case 2:
                            category = "B";
                            break;

                        case 3:
                            category = "U";
                            break;

                        default:
                            category = "X";
                            break;
                    }

                    // The low two bits become the code's first numeral, followed by characters 1
                    // to 3: for "C123", 12 & 3 = 0 gives the prefix "0123", so the code reads
                    // "U0123".
                    switch (firstDigit & 0x3)
                    {
                        case 1:
                            prefix = "1" + initCode.substring(1, 4);
                            break;

                        case 2:
                            prefix = "2" + initCode.substring(1, 4);
                            break;

                        case 3:
                            prefix = "3" + initCode.substring(1, 4);
                            break;

                        case 0:
                            prefix = "0" + initCode.substring(1, 4);
                            break;
                    }

                    // A string of 4 to 7 characters is looked up on its 4 code characters alone
                    // and gets no status.
                    if (codeLength > 7)
                    {
                        suffix = initCode.substring(4, 6);

                        // The status comes from the 8th character; the 7th is skipped, and any
                        // unknown value is shown in brackets as it stands.
                        switch (initCode.substring(7, 8))
                        {
                            case "F":
                                statusDTCS = "[Current]";
                                break;

                            case "E":
                                statusDTCS = "[Pending]";
                                break;

                            case "8":
                                statusDTCS = "[Aging]";
                                break;

                            case "0":
                                statusDTCS = "[Other]";
                                break;

                            case "C":
                                statusDTCS = "[Past]";
                                break;

                            default:
                                statusDTCS = "[" + initCode.substring(7, 8) + "]";
                                break;
                        }
                    }

                    // The lookup key is the prefix plus the suffix: for "C12301AF" it is "0123" +
                    // "01" = "012301", and that code's "F" gives "[Current]".
                    int index = Arrays.asList(codeNumbers).indexOf(prefix + suffix); // get the code number
                    if (index != (-1))
                    {
                        // A code that is found gets its detail text through RowFormatter.join; an
                        // unknown code shows only its letter, number and status.
                        faultText = RowFormatter.join(new StringBuilder().append(faultText).append(category).append(prefix).append(" -"), codeTexts[index], statusDTCS);
                    }
                    else
                    {
                        faultText = faultText + category + prefix + " " + statusDTCS;
                    }

                    // Another code follows only when at least 16 characters remain, which is two
                    // full codes. A trailing part of 9 to 15 characters ends the loop after the
                    // current code.
                    if (codeLength > 15)
                    {
                        initCode = initCode.substring(8); // get next code
                        codeLength = initCode.length();
                        faultText = faultText + "\n";
                    }
                    else
                    {
                        break;
                    }

                }
                else // ERROR STATUS
                {
                    faultText = "Not response";
                    break;
                }
            }

            // Reached only when the length is 2 or 3 from the start, since every decoded row
            // leaves codeLength above 3. The "---" that Scan writes therefore reads "Scanning".
            if (codeLength == 2)
            {
                faultText = "Cannot Clear Code";
            }
            else if(codeLength == 3)
            {
                faultText = "Scanning";
            }

            table[i][3] = faultText;
            // Shown as, for example, " (2)" after two decoded codes.
            table[i][4] = " (" + codeCount + ")";
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle("Diagnostic");
        setContentView(R.layout.diagnostic);

        adapter = new DiagnosticAdapter(this);
        listView = findViewById(R.id.listViewFault);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new FaultItemClickListener(this));

        Button scan = findViewById(R.id.diagnostic_scan);
        // The enabled state is taken from AppState.scanEnabled when the screen is created.
        scan.setEnabled(AppState.scanEnabled);
        scan.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(@NonNull View v)
            {
                // Starts a scan only when the scheduler is idle. Setting processStatus to 0 claims
                // the scheduler and keeps other screens from starting a job.
                if (AppState.processStatus < 0)
                {
                    AppState.processStatus = 0;

                    // default setup
                    if (AppState.modeSelection != 1)
                    {
                        table[5][2] = "7e5"; // for BMS
                        table[3][2] = "7e6"; // for TC
                    }

                    AppState.currentProcess = AppState.ProcessName.PROC_NAME_DIAGNOSTIC;
                    refreshDone = false;

                    // reset code
                    for (int i = 0; i < tableLength; i++)
                    {
                        // "---" makes every row decode to "Scanning" until new codes are written
                        // into column 1.
                        table[i][1] = "---";
                    }
                }
                else
                {
                    Toast.makeText(getApplicationContext(), "Some process is running.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // restore codes
        SharedPreferences sharedPref = getSharedPreferences("FAULT", Context.MODE_PRIVATE);
        for (int i = 0; i < tableLength; i++)
        {
            // Missing keys default to "-", which decodes to an empty row.
            table[i][1] = sharedPref.getString("fault" + i, "-");
        }

        // Decodes once, so the list has text before the first refresh runs one second later.
        loadFaultDescriptions();
        handler = new Handler();
        refreshTask = new DiagnosticRefresher(this);

        handler.postDelayed(refreshTask, 1000);
    }

    @Override
    public final void attachBaseContext(@NonNull Context newBase)
    {
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.fontScale = 1.0f;
        applyOverrideConfiguration(config);
        super.attachBaseContext(newBase);
    }

    @Override
    public final void onDestroy()
    {
        // Removes the pending refresh before saving, so it cannot run after teardown.
        handler.removeCallbacks(refreshTask);
        super.onDestroy();

        // save code
        SharedPreferences sharedPref = getSharedPreferences("FAULT", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        for (int i = 0; i < tableLength; i++)
        {
            // Uses the same "fault" plus row index keys that onCreate reads, and leaves the
            // scheduler state as it is.
            editor.putString("fault" + i, table[i][1]);
        }
        editor.apply();
    }
}
