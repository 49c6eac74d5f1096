/*
 * Turns a log event into one comma-separated record and delivers it to LogFileService. The public
 * sendLogMessage builds six columns: time, numeric level, Class.method, exception name and
 * message, flattened stack trace, and extra text. The exception and extra columns have commas
 * replaced by periods and newlines by spaces. The columns are joined with commas, and each record
 * is sent over its own one-shot ConnectionBetweenServices binding.
 */
package com.media.fms_tech.EagleEye.LogMessenger;

import android.content.Context;
import android.content.Intent;

import com.media.fms_tech.EagleEye.EagleEyeApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Builds one comma-separated log record per call and hands it to LogFileService over a new
 * binding, released once the record is handed over.
 */
public class LogExecutor {

    public LogExecutor()
    {

    }
    /**
     * These numbers are written as the second column of each record.
     */
    public static class LogTypes
    {
        public static int INFO = 1;
        public static int WARNING = 2;
        public static int ERROR = 3;
        public static int CRITICAL = 4;
    }

    /**
     * The pattern gives text like "20240105 14:03:09": the date without separators, a space, then
     * 24-hour time.
     */
    public static String getFormattedDate(long timeInMilliseconds)
    {
        SimpleDateFormat sdf = new SimpleDateFormat ("yyyyMMdd HH:mm:ss");
        Date date = new Date ();
        date.setTime(timeInMilliseconds);
        return sdf.format(date);
    }

    /**
     * Appends a comma after each part and then drops the last character, so ["a","b"] becomes
     * "a,b". The list must be non-empty, or substring gets -1; the only caller always passes six
     * parts.
     */
    private static String accumulateTheLogMessages(List<String> logMessages)
    {
        StringBuilder logMessage = new StringBuilder();
        for(String subMessage : logMessages)
        {
            logMessage.append(subMessage);
            logMessage.append(",");
        }
        return logMessage.substring(0, logMessage.length()-1);
    }

    /**
     * Each frame adds a leading space and then its file, class, method and line joined by
     * underscores, so the whole trace stays on one line.
     */
    private static String getStackTraceFormatted(StackTraceElement[] stackTraceElementArray)
    {
        if(stackTraceElementArray == null)
            return "";

        StringBuilder stackTrace = new StringBuilder();
        for (StackTraceElement stackTraceElement : stackTraceElementArray) {
            stackTrace.append(" ");
            stackTrace.append("FileName : " + stackTraceElement.getFileName());
            stackTrace.append("_");
            stackTrace.append("Class Name : " + stackTraceElement.getClassName());
            stackTrace.append("_");
            stackTrace.append("Method Name : " + stackTraceElement.getMethodName());
            stackTrace.append("_");
            stackTrace.append("Line Number : " + stackTraceElement.getLineNumber());
        }

        return stackTrace.toString();
    }

    private static String getExceptionNameAndErrorMessage(Exception exception)
    {
        if(exception == null)
            return "";

        String exceptionNameAndErrorMessage = exception.getClass().getName() + "-" + exception.getMessage();
        return exceptionNameAndErrorMessage;
    }

    private static String getMethodNameWithClassName(String className, String methodName)
    {
        return className + "." + methodName;
    }

    /**
     * A pipe follows every value, including the last, so ("f","a","b") gives "f(a|b|)" and ("f")
     * gives "f()".
     */
    public static String getFormatedValuesOfParameters(String functionName, String... parameters)
    {
        StringBuilder allParameters = new StringBuilder(functionName);
        allParameters.append("(");
        for(String parameterValue : parameters)
        {
            allParameters.append(parameterValue);
            allParameters.append("|");
        }
        allParameters.append(")");

        return allParameters.toString();
    }

    /**
     * The order of adds sets the column order of the record.
     */
    private static List<String> accumulateToListOfSubMessages(int typeOfLog , String methodName, String errorMessage, String stackTrace, String extra) {
        String typeOfLogStr = Integer.toString(typeOfLog);
        String date = getFormattedDate(System.currentTimeMillis());
        List<String> logMessages = new ArrayList<String>();
        logMessages.add(date);
        logMessages.add(typeOfLogStr);
        logMessages.add(methodName);
        logMessages.add(errorMessage);
        logMessages.add(stackTrace);
        logMessages.add(extra);
        return logMessages;
    }

    public static void sendLogMessage(int typeOfLog, String className, String methodName, Exception exception, String extra)
    {
        String stackTrace = "";
        String exceptionName = "";

        String methodCallNameWithClassName = getMethodNameWithClassName(className , methodName);

        // With no exception, the exception and stack trace columns stay empty strings, and the
        // record still has six columns.
        if(exception != null) {
            exceptionName = getExceptionNameAndErrorMessage(exception);
            stackTrace = getStackTraceFormatted(exception.getStackTrace());
        }

        // A null extra is turned into "" so the replace calls below do not fail.
        if(extra == null)
            extra = "";
        // The commas and newlines are replaced so that free text cannot add extra columns or split
        // the record over lines.
        List<String> subMessages = accumulateToListOfSubMessages(typeOfLog, methodCallNameWithClassName, exceptionName.replace(",", ".").replace("\n", " "), stackTrace, extra.replace(",", ".").replace("\n", " "));
        sendLogMessage(subMessages);
    }

    private static void sendLogMessage(List<String> logMessages)
    {
        String logMessage = accumulateTheLogMessages(logMessages);

        // Each record gets a new connection object, and each one sends exactly its own record.
        ConnectionBetweenServices connection = new ConnectionBetweenServices(logMessage, ConnectionBetweenServices.TypeOfMessages.LOG_MESSAGE);
        Intent intent = new Intent(EagleEyeApplication.getAppContext(), LogFileService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The record is sent later, when
        // onServiceConnected runs, which then unbinds.
        EagleEyeApplication.getAppContext().getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);

    };

}
