/*
 * Runs as a self-rescheduling task on the dashboard's UI handler and redraws whichever pager page
 * is showing from the shared DashValues arrays: values holds the numbers used for colour
 * thresholds and gauge arithmetic, and labels[n][1] holds the text put into each view. Pages 0 and
 * 1 consume the shared DashValues.dirty flag, so their text and colour block runs once per new
 * data set, while their gauge smoothing runs on every tick. Each page fragment keeps its own
 * last-drawn values (lastValueN), powerValue, displayedValue and effectiveMode, so a colour is
 * only recomputed when its value changes. Page 2 ignores the flag and rewrites its text on every
 * tick.
 */
package app.obd;

import android.widget.TextView;

import com.mg.zs.mgzsev.AppState;
import com.mg.zs.mgzsev.FragmentDash01;
import com.mg.zs.mgzsev.FragmentDash03;
import com.mg.zs.mgzsev.R;
import com.mg.zs.mgzsev.dashboard;

import java.text.DecimalFormat;

/**
 * Refreshes the values, colours and progress bar of the dashboard page on show, every 20 ms.
 */
public final class DashboardUpdater implements Runnable {

    /**
     * Activity that owns the pager and the UI handler; it is read on every tick to pick the page
     * and to post the next run.
     */
    public final dashboard dashboard;

    public DashboardUpdater(dashboard dashboard) {
        this.dashboard = dashboard;
    }

    /**
     * Has no stop condition of its own: every path reaches the postDelayed at the end, so once
     * posted it keeps running on the handler every 20 ms.
     */
    @Override
    public final void run() {

        // Pages are picked by pager index as DashboardPagerAdapter builds them: 0 is the main
        // gauge page, 1 is the data page and 2 is the page built from FragmentDash03. Any other
        // index draws nothing but still reschedules.
        switch (dashboard.pager.getCurrentItem()) {

            case 0:

                // When the stored fragment reference is null, this page draws nothing but the task
                // still reschedules below.
                FragmentDash01 dashPage1 = AppState.dashboardPage1;
                if (dashPage1 != null) {
                    // Text and colours are refreshed only when new data has arrived.
                    if (DashValues.dirty) {
                        // Cleared before drawing, so this block runs only once per new data set,
                        // while the smoothing further down still runs on every tick; page 1 reads
                        // and clears the same flag.
                        DashValues.dirty = false;
                        dashPage1.title.setText(DashValues.labels[5][1]);
                        // Difference of the two AppState counters as a float divided by 10, e.g.
                        // 253 and 3 give 25.0.
                        float text = (AppState.faultCount - AppState.infoCount) / 10f;
                        dashPage1.rangeView.setText(String.valueOf(text));

                        // Colour and text are only touched when values[7] differs from the last
                        // value drawn on this page; both thresholds are strict, so above 40 is
                        // dashHigh, above 35 up to and including 40 is yellow (40.0 is yellow),
                        // and 35 or less is dashNormal.
                        if (dashPage1.lastValue7 != DashValues.values[7]) {
                            dashPage1.lastValue7 = DashValues.values[7];
                            if (DashValues.values[7] > 40.0) {
                                dashPage1.view7.setTextColor(dashPage1.getResources().getColor(R.color.dashHigh));
                            } else if (DashValues.values[7] > 35.0) {
                                dashPage1.view7.setTextColor(dashPage1.getResources().getColor(R.color.yellow));
                            } else {
                                dashPage1.view7.setTextColor(dashPage1.getResources().getColor(R.color.dashNormal));
                            }
                            dashPage1.view7.setText(DashValues.labels[7][1]);
                        }

                        // Same change check for values[3] with thresholds 70 and 60, e.g. 65 is
                        // yellow, 70.5 is dashHigh and 60.0 stays dashNormal.
                        if (dashPage1.lastValue3 != DashValues.values[3]) {
                            dashPage1.lastValue3 = DashValues.values[3];
                            if (DashValues.values[3] > 70.0) {
                                dashPage1.view3.setTextColor(dashPage1.getResources().getColor(R.color.dashHigh));
                            } else if (DashValues.values[3] > 60.0) {
                                dashPage1.view3.setTextColor(dashPage1.getResources().getColor(R.color.yellow));
                            } else {
                                dashPage1.view3.setTextColor(dashPage1.getResources().getColor(R.color.dashNormal));
                            }
                            dashPage1.view3.setText(DashValues.labels[3][1]);
                        }

                        // Same change check for values[4] with thresholds 44 and 39, e.g. 41 is
                        // yellow and 39.0 stays dashNormal.
                        if (dashPage1.lastValue4 != DashValues.values[4]) {
                            dashPage1.lastValue4 = DashValues.values[4];
                            if (DashValues.values[4] > 44.0) {
                                dashPage1.view4.setTextColor(dashPage1.getResources().getColor(R.color.dashHigh));
                            } else if (DashValues.values[4] > 39.0) {
                                dashPage1.view4.setTextColor(dashPage1.getResources().getColor(R.color.yellow));
                            } else {
                                dashPage1.view4.setTextColor(dashPage1.getResources().getColor(R.color.dashNormal));
                            }
                            dashPage1.view4.setText(DashValues.labels[4][1]);
                        }

                        // In efficiency mode only the rounded target is stored; the value text and
                        // the bar are drawn by the smoothing block below on each tick, not here.
                        if (DashValues.efficiencyMode) {
                            dashPage1.powerValue = Math.round(DashValues.values[8]);
                        } else {
                            // Positive values are drawn in dashNormal; zero and negative values in
                            // lime.
                            if (DashValues.values[8] > 0) {
                                dashPage1.valueView.setTextColor(dashPage1.getResources().getColor(R.color.dashNormal));
                            } else {
                                dashPage1.valueView.setTextColor(dashPage1.getResources().getColor(R.color.lime));
                            }

                            // Values strictly between -100 and 100 are shown unsigned with one
                            // decimal of value/10 and an empty bar, e.g. -57 shows 5.7; powerValue
                            // is left as it was in this branch.
                            if ((DashValues.values[8] < 100) && (DashValues.values[8] > -100)) {

                                dashPage1.valueView.setText(String.valueOf(Math.abs(DashValues.values[8] / 10.0)));
                                dashPage1.progressBar.setProgress(0);

                            } else {

                                // Outside that band the value is divided by 10, rounded and shown
                                // unsigned, e.g. -1234 gives Math.round(-123.4) = -123 and then
                                // 123; the bar is capped at 70, so 123 fills it and 45 fills it to
                                // 45.
                                dashPage1.powerValue = Math.abs(Math.round(DashValues.values[8] / 10.0));
                                dashPage1.valueView.setText(String.valueOf(dashPage1.powerValue));
                                if (dashPage1.powerValue > 70) {
                                    dashPage1.progressBar.setProgress(70);
                                } else {
                                    dashPage1.progressBar.setProgress((int) dashPage1.powerValue);
                                }
                            }
                        }

                        // The labels change when the mode is switched.
                        if (dashPage1.effectiveMode != DashValues.efficiencyMode) {
                            // Stored so the label swap runs only on a mode switch; since this sits
                            // inside the dirty block, a switch takes effect at the next data
                            // update.
                            dashPage1.effectiveMode = DashValues.efficiencyMode;
                            if (DashValues.efficiencyMode) {
                                dashPage1.nameLabel.setText(R.string.lb_eff_name);
                                dashPage1.unitLabel.setText(R.string.lb_eff_unit);
                                // Colour is reset here because the power branch may have left the
                                // view lime; power mode sets its own colour on each update.
                                dashPage1.valueView.setTextColor(dashPage1.getResources().getColor(R.color.dashNormal));
                            } else {
                                dashPage1.nameLabel.setText(R.string.lb_power_name);
                                dashPage1.unitLabel.setText(R.string.lb_power_unit);
                            }
                        }
                    }

                    // Smooth movement of the gauge.
                    if (DashValues.efficiencyMode) {
                        // diff is how far the shown gauge trails the target, and the step per 20
                        // ms tick grows with the gap, e.g. diff 73 moves by 6. A gap above 200 or
                        // at -200 and below jumps straight to the target, so exactly +200 steps by
                        // 11 while exactly -200 jumps; gaps from -4 to 5 are the dead band.
                        long diff = dashPage1.powerValue - dashPage1.displayedValue;
                        if (diff > 200 || diff <= -200) {
                            dashPage1.displayedValue = dashPage1.powerValue;
                        } else if (diff > 100) {
                            dashPage1.displayedValue += 11;
                        } else if (diff > 50) {
                            dashPage1.displayedValue += 6;
                        } else if (diff > 20) {
                            dashPage1.displayedValue += 3;
                        } else if (diff > 10) {
                            dashPage1.displayedValue += 2;
                        } else if (diff > 5) {
                            dashPage1.displayedValue += 1;
                        } else if (diff > -5) {
                            // within the dead band: left unmoved
                        } else if (diff > -10) {
                            dashPage1.displayedValue -= 1;
                        } else if (diff > -20) {
                            dashPage1.displayedValue -= 2;
                        } else if (diff > -50) {
                            dashPage1.displayedValue -= 3;
                        } else if (diff > -100) {
                            dashPage1.displayedValue -= 6;
                        } else if (diff > -200) {
                            dashPage1.displayedValue -= 11;
                        }

                        // The text shows the target, not the smoothed value, clamped to -999..999.
                        long displayText = dashPage1.powerValue;
                        if (displayText > 999) displayText = 999;
                        if (displayText < -999) displayText = -999;

                        // The bar follows the smoothed value: negative gives 0, 0..280 is cast to
                        // int and divided by 4 (e.g. 143 gives 35, 280 gives 70), and anything
                        // above 280 keeps the full 70.
                        int displayPower = 70;
                        if (dashPage1.displayedValue < 0) {
                            displayPower = 0;
                        } else if (dashPage1.displayedValue <= 280) {
                            displayPower = (int) dashPage1.displayedValue / 4;
                        }

                        dashPage1.valueView.setText(String.valueOf(displayText));
                        dashPage1.progressBar.setProgress(displayPower);
                    }
                }
                break;

            case 1:

                // Same structure as page 0 with this fragment's own state; it clears the same
                // DashValues.dirty flag.
                FragmentDash02 dashPage2 = AppState.dashboardPage2;
                if (dashPage2 != null) {
                    // Text and colours are refreshed only when new data has arrived.
                    if (DashValues.dirty) {
                        DashValues.dirty = false;
                        dashPage2.titleView.setText(DashValues.labels[5][1]);
                        dashPage2.subtitleView.setText(DashValues.labels[4][1]);

                        // values 11, 9, 13 and 15 share one rule with change checks: below 28 is
                        // dashHigh, 28 and above is dashNormal, e.g. 27.9 is dashHigh.
                        if (dashPage2.lastValue11 != DashValues.values[11]) {
                            dashPage2.lastValue11 = DashValues.values[11];
                            if (DashValues.values[11] < 28) {
                                dashPage2.view11.setTextColor(dashPage2.getResources().getColor(R.color.dashHigh));
                            } else {
                                dashPage2.view11.setTextColor(dashPage2.getResources().getColor(R.color.dashNormal));
                            }
                            dashPage2.view11.setText(DashValues.labels[11][1]);
                        }

                        if (dashPage2.lastValue9 != DashValues.values[9]) {
                            dashPage2.lastValue9 = DashValues.values[9];
                            if (DashValues.values[9] < 28) {
                                dashPage2.view9.setTextColor(dashPage2.getResources().getColor(R.color.dashHigh));
                            } else {
                                dashPage2.view9.setTextColor(dashPage2.getResources().getColor(R.color.dashNormal));
                            }
                            dashPage2.view9.setText(DashValues.labels[9][1]);
                        }

                        if (dashPage2.lastValue13 != DashValues.values[13]) {
                            dashPage2.lastValue13 = DashValues.values[13];
                            if (DashValues.values[13] < 28) {
                                dashPage2.view13.setTextColor(dashPage2.getResources().getColor(R.color.dashHigh));
                            } else {
                                dashPage2.view13.setTextColor(dashPage2.getResources().getColor(R.color.dashNormal));
                            }
                            dashPage2.view13.setText(DashValues.labels[13][1]);
                        }

                        if (dashPage2.lastValue15 != DashValues.values[15]) {
                            dashPage2.lastValue15 = DashValues.values[15];
                            if (DashValues.values[15] < 28) {
                                dashPage2.view15.setTextColor(dashPage2.getResources().getColor(R.color.dashHigh));
                            } else {
                                dashPage2.view15.setTextColor(dashPage2.getResources().getColor(R.color.dashNormal));
                            }
                            dashPage2.view15.setText(DashValues.labels[15][1]);
                        }

                        // These four labels have no colour rule and are rewritten on every data
                        // update without a change check.
                        dashPage2.view12.setText(DashValues.labels[12][1]);
                        dashPage2.view10.setText(DashValues.labels[10][1]);
                        dashPage2.view14.setText(DashValues.labels[14][1]);
                        dashPage2.view16.setText(DashValues.labels[16][1]);

                        if (DashValues.efficiencyMode) {
                            // Efficiency mode: only the target is stored, for the smoothing below.
                            dashPage2.powerValue = Math.round(DashValues.values[8]);
                        } else {
                            if (DashValues.values[8] > 0) {
                                dashPage2.valueView.setTextColor(dashPage2.getResources().getColor(R.color.dashNormal));
                            } else {
                                dashPage2.valueView.setTextColor(dashPage2.getResources().getColor(R.color.lime));
                            }

                            // Same band as page 0: strictly between -100 and 100 shows one
                            // unsigned decimal and an empty bar.
                            if ((DashValues.values[8] < 100) && (DashValues.values[8] > -100)) {

                                dashPage2.valueView.setText(String.valueOf(Math.abs(DashValues.values[8] / 10.0)));
                                dashPage2.progressBar.setProgress(0);

                            } else {

                                // Rounded tenth shown unsigned, with the bar capped at 70, as on
                                // page 0.
                                dashPage2.powerValue = Math.abs(Math.round(DashValues.values[8] / 10.0));
                                dashPage2.valueView.setText(String.valueOf(dashPage2.powerValue));
                                if (dashPage2.powerValue > 70) {
                                    dashPage2.progressBar.setProgress(70);
                                } else {
                                    dashPage2.progressBar.setProgress((int) dashPage2.powerValue);
                                }
                            }
                        }

                        // The labels change when the mode is switched.
                        if (dashPage2.effectiveMode != DashValues.efficiencyMode) {
                            dashPage2.effectiveMode = DashValues.efficiencyMode;
                            if (DashValues.efficiencyMode) {
                                dashPage2.nameLabel.setText(R.string.lb_eff_name);
                                dashPage2.unitLabel.setText(R.string.lb_eff_unit);
                                dashPage2.valueView.setTextColor(dashPage2.getResources().getColor(R.color.dashNormal));
                            } else {
                                dashPage2.nameLabel.setText(R.string.lb_power_name);
                                dashPage2.unitLabel.setText(R.string.lb_power_unit);
                            }
                        }
                    }

                    // Smooth movement of the gauge.
                    if (DashValues.efficiencyMode) {
                        // Same stepping table and thresholds as page 0, applied to this page's own
                        // displayedValue and powerValue.
                        long diff = dashPage2.powerValue - dashPage2.displayedValue;
                        if (diff > 200 || diff <= -200) {
                            dashPage2.displayedValue = dashPage2.powerValue;
                        } else if (diff > 100) {
                            dashPage2.displayedValue += 11;
                        } else if (diff > 50) {
                            dashPage2.displayedValue += 6;
                        } else if (diff > 20) {
                            dashPage2.displayedValue += 3;
                        } else if (diff > 10) {
                            dashPage2.displayedValue += 2;
                        } else if (diff > 5) {
                            dashPage2.displayedValue += 1;
                        } else if (diff > -5) {
                            // within the dead band: left unmoved
                        } else if (diff > -10) {
                            dashPage2.displayedValue -= 1;
                        } else if (diff > -20) {
                            dashPage2.displayedValue -= 2;
                        } else if (diff > -50) {
                            dashPage2.displayedValue -= 3;
                        } else if (diff > -100) {
                            dashPage2.displayedValue -= 6;
                        } else if (diff > -200) {
                            dashPage2.displayedValue -= 11;
                        }

                        long displayText = dashPage2.powerValue;
                        if (displayText > 999) displayText = 999;
                        if (displayText < -999) displayText = -999;

                        // Same bar mapping as page 0: below 0 gives 0, up to 280 gives a quarter,
                        // above 280 stays at 70.
                        int displayPower = 70;
                        if (dashPage2.displayedValue < 0) {
                            displayPower = 0;
                        } else if (dashPage2.displayedValue <= 280) {
                            displayPower = (int) dashPage2.displayedValue / 4;
                        }

                        dashPage2.valueView.setText(String.valueOf(displayText));
                        dashPage2.progressBar.setProgress(displayPower);
                    }
                }
                break;

            case 2:

                // This page ignores DashValues.dirty and rewrites all its text on every 20 ms
                // tick; only the coloured views use change checks.
                FragmentDash03 dashPage3 = AppState.dashboardPage3;
                if (dashPage3 != null) {
                    dashPage3.titleView.setText(DashValues.labels[5][1]);

                    // values[6]/10 is rounded to a whole number when the magnitude of values[6] is
                    // above 999 and keeps one decimal otherwise, e.g. 1234 shows 123 and 456 shows
                    // 45.6; zero takes the else branch and shows 0.0. DecimalFormat follows the
                    // default locale, so the decimal separator may be a comma.
                    if (DashValues.values[6] > 0) {
                        if (DashValues.values[6] > 999) {
                            dashPage3.mainValueView.setText(String.valueOf(Math.round(DashValues.values[6] / 10.0)));
                        } else {
                            DecimalFormat df = new DecimalFormat("0.0");
                            dashPage3.mainValueView.setText(df.format(DashValues.values[6] / 10.0));
                        }
                    } else {
                        if (DashValues.values[6] < -999) {
                            dashPage3.mainValueView.setText(String.valueOf(Math.round(DashValues.values[6] / 10.0)));
                        } else {
                            DecimalFormat df = new DecimalFormat("0.0");
                            dashPage3.mainValueView.setText(df.format(DashValues.values[6] / 10.0));
                        }
                    }

                    dashPage3.unitView.setText(DashValues.labels[17][1]);
                    // values[1] is always shown rounded to a whole number.
                    dashPage3.secondaryValueView.setText(String.valueOf(Math.round(DashValues.values[1])));

                    // values[2] keeps one decimal when its magnitude is 9 or less and is rounded
                    // above that, e.g. 3.4 shows 3.4 and 12.6 shows 13.
                    if (DashValues.values[2] > 0) {
                        if (DashValues.values[2] > 9) {
                            dashPage3.tertiaryValueView.setText(String.valueOf(Math.round(DashValues.values[2])));
                        } else {
                            DecimalFormat df = new DecimalFormat("0.0");
                            dashPage3.tertiaryValueView.setText(df.format(DashValues.values[2]));
                        }
                    } else {
                        if (DashValues.values[2] < -9) {
                            dashPage3.tertiaryValueView.setText(String.valueOf(Math.round(DashValues.values[2])));
                        } else {
                            DecimalFormat df = new DecimalFormat("0.0");
                            dashPage3.tertiaryValueView.setText(df.format(DashValues.values[2]));
                        }
                    }

                    dashPage3.labelView.setText(DashValues.labels[20][1]);

                    if (dashPage3.lastValue7 != DashValues.values[7]) {
                        dashPage3.lastValue7 = DashValues.values[7];
                        // view21's colour rests on values[7] too, so it is recomputed below.
                        dashPage3.lastValue21 = Double.NaN;
                        if (DashValues.values[7] > 40.0) {
                            dashPage3.view7.setTextColor(dashPage3.getResources().getColor(R.color.dashHigh));
                        } else if (DashValues.values[7] > 35.0) {
                            dashPage3.view7.setTextColor(dashPage3.getResources().getColor(R.color.yellow));
                        } else {
                            dashPage3.view7.setTextColor(dashPage3.getResources().getColor(R.color.dashNormal));
                        }
                        dashPage3.view7.setText(DashValues.labels[7][1]);
                    }

                    // The colour is recomputed when values[21] or values[7] changes.
                    if (dashPage3.lastValue21 != DashValues.values[21]) {
                        // NaN is unequal to every value, so the reset in the values[7] block
                        // always lets this block run after a values[7] change.
                        dashPage3.lastValue21 = DashValues.values[21];
                        // Coloured by the difference between values[7] and values[21].
                        double text = (dashPage3.lastValue7 - dashPage3.lastValue21);
                        if (text > 8) {
                            dashPage3.view21.setTextColor(dashPage3.getResources().getColor(R.color.white));
                        } else {
                            if (text > 4) {
                                dashPage3.view21.setTextColor(dashPage3.getResources().getColor(R.color.yellow));
                            } else {
                                dashPage3.view21.setTextColor(dashPage3.getResources().getColor(R.color.dashNormal));
                            }
                        }
                        dashPage3.view21.setText(DashValues.labels[21][1]);
                    }

                    dashPage3.labelView18.setText(DashValues.labels[18][1]);

                    // Same thresholds and change check for values[3] as page 0: above 70 dashHigh,
                    // above 60 yellow.
                    if (dashPage3.lastValue3 != DashValues.values[3]) {
                        dashPage3.lastValue3 = DashValues.values[3];
                        if (DashValues.values[3] > 70.0) {
                            dashPage3.view3.setTextColor(dashPage3.getResources().getColor(R.color.dashHigh));
                        } else if (DashValues.values[3] > 60.0) {
                            dashPage3.view3.setTextColor(dashPage3.getResources().getColor(R.color.yellow));
                        } else {
                            dashPage3.view3.setTextColor(dashPage3.getResources().getColor(R.color.dashNormal));
                        }
                        dashPage3.view3.setText(DashValues.labels[3][1]);
                    }

                    dashPage3.labelView19.setText(DashValues.labels[19][1]);
                    dashPage3.labelView4.setText(DashValues.labels[4][1]);
                }
                break;
        }

        // Reposted after every tick whatever page is showing, so the rate is at most about 50 runs
        // per second, plus the drawing time of each run.
        dashboard.uiHandler.postDelayed(this, 20);
    }

}
