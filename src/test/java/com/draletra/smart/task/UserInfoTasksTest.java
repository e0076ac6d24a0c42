/*
 * Writes a user profile through DBTaskUtils twice, first in centimetres and kilograms and then in
 * feet, inches and pounds, and reads it back each time. The stored profile must hold both unit
 * systems, derived from whichever system the unit types mark as entered.
 */
package com.draletra.smart.task;

import static org.junit.Assert.assertEquals;

import com.draletra.smart.datainfo.UserInfo;
import com.draletra.smart.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserInfoTasksTest {

    private final DBTaskUtils mTasks = new DBTaskUtils(RuntimeEnvironment.getApplication());

    private void write(UserInfo info) throws Exception {
        TaskResult result = new TaskResult();
        mTasks.insertUserInfo(Utils.DB_INSERT_USER_INFO, info, result);
        assertEquals(Utils.DB_INSERT_USER_INFO, result.await());
    }

    private UserInfo read() throws Exception {
        UserInfo info = new UserInfo();
        TaskResult result = new TaskResult();
        mTasks.queryUserInfo(Utils.DB_QUERY_USER_INFO, info, result);
        assertEquals(Utils.DB_QUERY_USER_INFO, result.await());
        return info;
    }

    @Test
    public void writeUpdateAndReadWithBothUnits() throws Exception {
        UserInfo info = new UserInfo();
        info.setNickName("Ann");
        info.setSex(Utils.USER_INFO_SEX_FEMALE);
        info.setHeight(170);
        info.setHeightUnitType(Utils.HEIGHT_TYPE_CM);
        info.setWeight(60);
        info.setWeightUnitType(Utils.WEIGHT_TYPE_KG);
        info.setYear(1990);
        info.setSportsTarget(8000);
        write(info);

        UserInfo stored = read();
        assertEquals("Ann", stored.getNickName());
        // 170 cm is 66.93 in, that is 5 ft and 6.93 in, read back as 5 and 7.
        assertEquals(5, stored.getFoot());
        assertEquals(7, stored.getInch());
        // 60 kg is about 132.28 lb, read back as 132.
        assertEquals(132, stored.getLb());
        assertEquals(1990, stored.getYear());
        // getSportsTarget answers directly, without a listener, with the target written above.
        assertEquals(8000, mTasks.getSportsTarget());

        // The height of 170 is still set on info, so the 183 read back later shows that with unit
        // type FT the height is taken from feet and inches.
        info.setHeightUnitType(Utils.HEIGHT_TYPE_FT);
        info.setFoot(6);
        info.setInch(0);
        info.setWeightUnitType(Utils.WEIGHT_TYPE_LB);
        info.setLb(154);
        write(info);

        stored = read();
        assertEquals(183, stored.getHeight()); // 72 in = 182.88 cm
        // 154 lb is about 69.85 kg, expected back as 70.
        assertEquals(70, stored.getWeight());
        assertEquals(Utils.HEIGHT_TYPE_FT, stored.getHeightUnitType());
        assertEquals(Utils.WEIGHT_TYPE_LB, stored.getWeightUnitType());
    }
}
