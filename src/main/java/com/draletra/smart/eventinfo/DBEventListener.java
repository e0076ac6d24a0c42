/*
 * Declares the contract for database task callbacks: implementers get onTaskPrepare and
 * onTaskResult with an error-code string, and callers pick between querying all steps or one day's
 * steps with the two int constants.
 */
package com.draletra.smart.eventinfo;

/**
 * This interface defines records in DB to inform the caller.
 *
 */
public interface DBEventListener{

    int QUERY_ALL_STEPS = 0;
    int QUERY_ONE_DAY_STEPS = 1;

    String ERROR_CODE_FAIL = "fail";

    String ERROR_CODE_ASYNC_STEPS_FAIL = "async_steps_fail";
    String ERROR_CODE_SLEEP_FAIL = "query_one_month_sleep_fail";
    String ERROR_CODE_USER_CANCEL = "cancel";

    String ERROR_CODE_INSERT_STEPS_FAIL = "insert_steps_fail";
    String ERROR_CODE_QUERY_STEPS_WALK_FAIL = "query_steps_walk_fail";
    String ERROR_CODE_QUERY_STEPS_RUN_FAIL = "query_steps_run_fail";
    String ERROR_CODE_INSERT_SLEEP_FAIL = "insert_sleep_fail";
    String ERROR_CODE_QUERY_USER_INFO_FAIL = "query_user_info_fail";

    void onTaskPrepare();

    void onTaskResult(String errorCode);
}
