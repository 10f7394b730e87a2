/*
 * CreateScheduleAction answers execute with a UserEventResponse of status 0.
 */
package com.ec.eccore.controller.event;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;

import java.sql.Connection;
import java.util.concurrent.ExecutionException;

/**
 * Stand-in for the host framework's business action interface.
 */
public interface BusinessAction {
    void init(UserEvent userEvent) throws UnableToMakeBusinessAction;

    Object execute(Connection conn) throws BusinessActionExecuteException, ExecutionException;
}
