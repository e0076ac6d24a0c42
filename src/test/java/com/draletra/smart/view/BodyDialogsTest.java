package com.draletra.smart.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.draletra.smart.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The profile's height and weight dialogs: turning the unit wheel converts the value shown. */
@RunWith(RobolectricTestRunner.class)
public class BodyDialogsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final List<String> mResults = new ArrayList<String>();

    @Test
    public void heightTurnsBetweenCentimetresAndFeetAndInches() {
        HeightDialog dialog = new HeightDialog(mContext);
        dialog.setHeightType(0);
        dialog.setDefaultValue1("175");
        dialog.setDefaultValue3(mContext.getString(R.string.height_cm_unit));
        dialog.setListener(new HeightDialog.DialogDoneListener() {
            @Override
            public void onResult(String value1, String value2, int type) {
                mResults.add(value1 + "'" + value2 + " " + type);
            }

            @Override
            public void onResult(String value, int type) {
                mResults.add(value + " " + type);
            }
        });
        dialog.show();
        WheelView unit = (WheelView) dialog.findViewById(R.id.wheel3);
        unit.setCurrentItem(1);
        dialog.findViewById(R.id.btn_ok).performClick();

        dialog.setHeightType(1);
        dialog.setDefaultValue1("5");
        dialog.setDefaultValue2("9");
        dialog.setDefaultValue3(mContext.getString(R.string.height_ft_unit));
        dialog.show();
        unit.setCurrentItem(0);
        dialog.findViewById(R.id.btn_ok).performClick();

        assertEquals("[5'9 1, 175 0]", mResults.toString());
    }

    @Test
    public void weightTurnsBetweenKilogramsAndPounds() {
        WeightDialog dialog = new WeightDialog(mContext);
        dialog.setType(2);
        dialog.setDefaultValue1("65");
        dialog.setDefaultValue2(mContext.getString(R.string.weight_kg_unit));
        dialog.setListener(new WeightDialog.WeightDoneListener() {
            @Override
            public void onWeightResult(String value, int type) {
                mResults.add(value + " " + type);
            }
        });
        dialog.show();
        ((WheelView) dialog.findViewById(R.id.wheel2)).setCurrentItem(1);
        dialog.findViewById(R.id.btn_ok).performClick();

        assertEquals("[143 3]", mResults.toString());
    }
}
