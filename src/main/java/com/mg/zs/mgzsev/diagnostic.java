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

/**
 * Fault code screen: restores saved raw codes, turns them into readable text and lets the user
 * rescan, erase or restore.
 */
public class diagnostic extends Activity
{
    public ListView listView;

    public DiagnosticAdapter adapter;

    public boolean scanInProgress = false;
    public int clearStepCount = 0;
    public int clearStepItem = 0;
    public DiagnosticRefresher refreshTask;
    public Handler handler;

    /**
     * Decodes the raw string in column 1 of each row into text in column 3 and the code count in
     * column 4. Each code takes 8 characters: 4 for the code, 2 suffix characters, then a status
     * character at index 7.
     */
    public final void loadFaultDescriptions()
    {
        String[] code;
        String[] naming;
        String initCode = "";
        String processCode = "";
        String statusDTCS = "";
        String prefix = "";
        String suffix = "";
        int codeLength;

        int hex_data = 0;
        for (int i = 0; i < tableLength; i++)
        {
            int codeCount = 0;
            // Row index picks the module's name and detail arrays; every index from 21 on uses the
            // RDA arrays.
            switch (i)
            {
                case 0:
                    naming = getResources().getStringArray(R.array.SDM_Num);
                    code = getResources().getStringArray(R.array.SDM_Detail);
                    break;

                case 1:
                    naming = getResources().getStringArray(R.array.SCU_Num);
                    code = getResources().getStringArray(R.array.SCU_Detail);
                    break;

                case 2:
                    naming = getResources().getStringArray(R.array.VCU_Num);
                    code = getResources().getStringArray(R.array.VCU_Detail);
                    break;

                case 3:
                    naming = getResources().getStringArray(R.array.TC_Num);
                    code = getResources().getStringArray(R.array.TC_Detail);
                    break;

                case 4:
                    naming = getResources().getStringArray(R.array.DCDC_Num);
                    code = getResources().getStringArray(R.array.DCDC_Detail);
                    break;

                case 5:
                    naming = getResources().getStringArray(R.array.BMS_Num);
                    code = getResources().getStringArray(R.array.BMS_Detail);
                    break;

                case 6:
                    naming = getResources().getStringArray(R.array.EVCC_Num);
                    code = getResources().getStringArray(R.array.EVCC_Detail);
                    break;

                case 7:
                    naming = getResources().getStringArray(R.array.TBOX_Num);
                    code = getResources().getStringArray(R.array.TBOX_Detail);
                    break;

                case 8:
                    naming = getResources().getStringArray(R.array.GW_Num);
                    code = getResources().getStringArray(R.array.GW_Detail);
                    break;

                case 9:
                    naming = getResources().getStringArray(R.array.EPB_Num);
                    code = getResources().getStringArray(R.array.EPB_Detail);
                    break;

                case 10:
                    naming = getResources().getStringArray(R.array.EPS_Num);
                    code = getResources().getStringArray(R.array.EPS_Detail);
                    break;

                case 11:
                    naming = getResources().getStringArray(R.array.SCS_Num);
                    code = getResources().getStringArray(R.array.SCS_Detail);
                    break;

                case 12:
                    naming = getResources().getStringArray(R.array.FVCM_Num);
                    code = getResources().getStringArray(R.array.FVCM_Detail);
                    break;

                case 13:
                    naming = getResources().getStringArray(R.array.FDR_Num);
                    code = getResources().getStringArray(R.array.FDR_Detail);
                    break;

                case 14:
                    naming = getResources().getStringArray(R.array.BCM_Num);
                    code = getResources().getStringArray(R.array.BCM_Detail);
                    break;

                case 15:
                    naming = getResources().getStringArray(R.array.PEPS_Num);
                    code = getResources().getStringArray(R.array.PEPS_Detail);
                    break;

                case 16:
                    naming = getResources().getStringArray(R.array.HVAC_Num);
                    code = getResources().getStringArray(R.array.HVAC_Detail);
                    break;

                case 17:
                    naming = getResources().getStringArray(R.array.ESCL_Num);
                    code = getResources().getStringArray(R.array.ESCL_Detail);
                    break;

                case 18:
                    naming = getResources().getStringArray(R.array.IPK_Num);
                    code = getResources().getStringArray(R.array.IPK_Detail);
                    break;

                case 19:
                    naming = getResources().getStringArray(R.array.FICM_Num);
                    code = getResources().getStringArray(R.array.FICM_Detail);
                    break;

                case 20:
                    naming = getResources().getStringArray(R.array.TPMS_Num);
                    code = getResources().getStringArray(R.array.TPMS_Detail);
                    break;

                default:
                    naming = getResources().getStringArray(R.array.RDA_Num);
                    code = getResources().getStringArray(R.array.RDA_Detail);
                    break;
            }

            initCode = table[i][1];
            codeLength = initCode.length();
            processCode = "";
            statusDTCS = "";
            prefix = "";
            suffix = "";
            // Strings of 3 characters or fewer hold no code; lengths 2 and 3 get placeholder text
            // below.
            while (codeLength > 3)
            {
                try
                {
                    hex_data = Integer.parseInt(initCode.substring(0, 1), 16);
                }
                catch (NumberFormatException e)
                {
                    // A non-hex first character marks the row as a failed response.
                    hex_data = -1;
                }

                if (hex_data != (-1))
                {
                    codeCount++;
                    // the first hex digit carries the system letter and the code's first digit
                    String category;
                    // The top two bits pick the letter: 0 P, 1 C, 2 B, 3 U. A single hex digit is
                    // at most 15, so "X" never occurs. Example: 'D' is 13, 13 >> 2 is 3, giving
                    // "U".
                    switch (hex_data >> 2)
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

                    // The low two bits become the first digit, followed by characters 1 to 3.
                    // Example: "D123" gives "U" plus "1123".
                    switch (hex_data & 0x3)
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

                    // The suffix and status are read only when a full 8-character entry exists;
                    // otherwise they keep the previous values, which start out empty.
                    if (codeLength > 7)
                    {
                        // Characters 4 and 5 form the suffix; character 6 is skipped.
                        suffix = initCode.substring(4, 6);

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

                    // The lookup key is prefix plus suffix, but the text shows only the letter and
                    // prefix.
                    int index_n = Arrays.asList(naming).indexOf(prefix + suffix); // get naming
                    if (index_n != (-1))
                    {
                        processCode = RowFormatter.join(new StringBuilder().append(processCode).append(category).append(prefix).append(" -"), code[index_n], statusDTCS);
                    }
                    else
                    {
                        processCode = processCode + category + prefix + " " + statusDTCS;
                    }

                    // Another code follows only if at least 16 characters remain; a trailing
                    // partial entry is dropped.
                    if (codeLength > 15)
                    {
                        // Drops the 8 characters just decoded.
                        initCode = initCode.substring(8); // get next code
                        codeLength = initCode.length();
                        processCode = processCode + "\n";
                    }
                    else
                    {
                        break;
                    }

                }
                else // ERROR STATUS
                {
                    processCode = "Not response";
                    break;
                }
            }

            // The length checked here is the last one in the loop, so a 2- or 3-character raw
            // string replaces the text with a status word.
            if (codeLength == 2)
            {
                processCode = "Cannot Clear Code";
            }
            else if(codeLength == 3)
            {
                processCode = "Scanning";
            }

            table[i][3] = processCode;
            // Example: three decoded codes give " (3)".
            table[i][4] = " (" + String.valueOf(codeCount) + ")";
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
        scan.setEnabled(AppState.scanEnabled);
        scan.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(@NonNull View v)
            {
                // A scan starts only when idle; otherwise the user is told a process is running.
                if (AppState.processStatus < 0)
                {
                    AppState.processStatus = 0;

                    // default setup
                    if (AppState.modeSelection != 1)
                    {
                        // Outside mode 1, BMS and TC rows get the address "7e5" or "7e6" in column
                        // 2.
                        table[5][2] = "7e5"; // for BMS
                        table[3][2] = "7e6"; // for TC
                    }

                    AppState.currentProcess = AppState.ProcessName.PROC_NAME_DIAGNOSTIC;
                    scanInProgress = false;

                    // reset code
                    for (int i = 0; i < 22; i++)
                    {
                        // "---" is 3 characters long, so rows show "Scanning" until the scan
                        // writes a real result.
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
        for (int i = 0; i < 22; i++)
        {
            // Codes saved by onDestroy under fault0 to fault21; a missing key gives "-", which
            // decodes to an empty result.
            table[i][1] = sharedPref.getString("fault" + i, "-");
        }

        // Must run after the restore so the text matches the restored codes.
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
        // Removes pending refreshes before teardown.
        handler.removeCallbacks(refreshTask);
        super.onDestroy();

        // save code
        SharedPreferences sharedPref = getSharedPreferences("FAULT", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        for (int i = 0; i < 22; i++)
        {
            // Saves the current raw codes so the next visit can show them without a rescan.
            editor.putString("fault" + i, table[i][1]);
        }
        editor.apply();
    }
}
