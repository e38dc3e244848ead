package com.bravario.sacapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

public class EstimateTest extends AppTest {
    /** The page registers code and run values, with locations stored for the current exercise. */
    void register(String code, String party, String energy, int locations) throws Exception {
        startMain();
        waitFor(() -> main.evaluateJS("1") != null);
        DBHelper.instance().newExcersise();
        for (int i = 0; i < locations; i++) DBHelper.instance().addLocation(37 + i / 1e4, 127, 5f, 1000 + i, 1);
        regist(code, party, energy);
    }

    void regist(String code, String party, String energy) {
        page("registEstimate", "{\"cc\": 1, \"code\": \"" + code + "\", \"shoes\": \"1\", \"party\": \"" + party
                + "\", \"sEvt\": \"0\", \"userEnergy\": \"" + energy + "\"}");
    }

    List<String> notified() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .map(n -> n.extras.getString(Notification.EXTRA_TEXT)).collect(Collectors.toList());
    }

    @Test
    public void estimateAlertsLowEnergyInTheBackgroundAndEachForcedFinish() throws Exception {
        register("function calculate(list, shoes, party, evt, energy) { return {leftEnergy: energy, forcedFinish: party}; }", "0", "12", 11);
        main.estimateRun();
        assertEquals(List.of(), notified());

        main.isBackground = true;
        main.estimateRun();
        main.estimateRun();
        regist("", "0", "9");
        main.estimateRun();
        regist("", "0", "20");
        main.estimateRun();
        String left = main.getString(R.string.EnergyLittleAlert);
        assertEquals(List.of("13 " + left, "10 " + left), notified());

        regist("", "2", "");
        main.estimateRun();
        main.estimateRun();
        regist("", "0", "");
        main.estimateRun();
        assertEquals(List.of("13 " + left, "10 " + left, main.getString(R.string.Workout500mAlert)), notified());
    }

    @Test
    public void locationCallbacksRunTheEstimateAlwaysInFrontAndEveryThirdInTheBackground() throws Exception {
        register("this.runs = (this.runs || 0) + 1; function calculate(list) { return {leftEnergy: 100, forcedFinish: list.length}; }", "0", "50", 11);
        main.locationEstimateRun();
        assertEquals("all but the last 10 in front", 1, main.forcedFinish);

        main.isBackground = true;
        main.currentExerciseState = true;
        for (int i = 0; i < 3; i++) main.locationEstimateRun();
        assertEquals("all in the background", 11, main.forcedFinish);
        main.currentExerciseState = false;
        for (int i = 0; i < 3; i++) main.locationEstimateRun();
        assertEquals("2", main.evaluateJS("String(runs)"));

        DBHelper.instance().newExcersise();
        main.isBackground = false;
        main.locationEstimateRun();
        assertEquals("no estimate with 10 locations or fewer", "2", main.evaluateJS("String(runs)"));
    }
}
