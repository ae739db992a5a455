/*
 * Holds the active OBD protocol name in shared static state and maps it to a number from 1 to 9
 * that other commands branch on.
 */
package com.bralelix.obd.commands;

public class ObdProtocol
{
    public static String protocol;
    public static int protocol_number;

    /**
     * Call this after protocol is set, because a null protocol throws NullPointerException. A name
     * that matches none of the cases leaves protocol_number unchanged (0 if never set).
     */
    public static void processProtocol()
    {
        if(protocol.equals("SAE J1850 PWM"))
        {
            protocol_number = 1;
        }
        else if(protocol.equals("SAE J1850 VPW"))
        {
            protocol_number = 2;
        }
        else if(protocol.equals("ISO 9141-2"))
        {
            protocol_number = 3;
        }
        else if(protocol.equals("ISO 14230-4(KWP 5BAUD)"))
        {
            protocol_number = 4;
        }
        else if(protocol.equals("ISO 14230-4(KWP FAST)"))
        {
            protocol_number = 5;
        }
        else if(protocol.equals("ISO 15765-4 (CAN 11/500)"))
        {
            // VinObdCommand parses the VIN one way for values 6 and above and another way below.
            protocol_number = 6;
        }
        else if(protocol.equals("ISO 15765-4 (CAN 29/500)"))
        {
            protocol_number = 7;
        }
        else if(protocol.equals("ISO 15765-4 (CAN 11/250)"))
        {
            protocol_number = 8;
        }
        else if(protocol.equals("ISO 15765-4 (CAN 29/250)"))
        {
            protocol_number = 9;
        }
    }
}
