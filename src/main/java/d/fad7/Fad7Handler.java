/*
 * Implementers supply an id and receive Message objects together with a Fad7 instance and a
 * handler id.
 */
package d.fad7;

import android.os.Message;

public
interface Fad7Handler {

String fad7HandlerId();

void handleFad7Msg(Fad7 app, String handlerId, Message msg);

}//Fad7Handler
