/*
 * Unchecked exception that carries only a message.
 */
package com.alvanex.core;

/**
 * exception class
 */
public class LoggerException extends RuntimeException {

    public LoggerException(String message){
        super(message);
    }
}
