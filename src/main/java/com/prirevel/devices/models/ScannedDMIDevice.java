/*
 * Drives a scanned lock through the Dmi stack for two jobs: identifying it, and enrolling it with
 * the server under an alias. Identify connects, identifies and disconnects. Enrollment fetches a
 * token from the server, connects, runs enroll on the lock, sends the lock's answer back for a
 * confirmation token, runs enrollConfirm, sets the lock's UTC time, disconnects and finally stores
 * the alias with editDevice. Each step starts only from the previous step's callback, so the order
 * is fixed. A failed step stops the chain and its status goes to applyCallBack. Each public method
 * first stores its continuation in the inherited mCallback field, so starting a second operation
 * overwrites the first one's continuation.
 */
package com.prirevel.devices.models;

import com.prirevel.utils.MLog;
import android.content.Context;
import android.util.Base64;

import com.welviro.dmi.Dmi;
import com.welviro.dmi.Dmi_AfiClient;
import com.welviro.dmi.Dmi_AfiClient_Authority;
import com.welviro.dmi.Dmi_AfiClient_Device;
import com.welviro.dmi.Dmi_AfiClient_Time;
import com.prirevel.blescans.DMIBleScanData;
import com.prirevel.devices.interfaces.EnrollableDevice;
import com.prirevel.ekey.ServerResultHandler;
import com.prirevel.ekey.ServerV3Async;

/**
 * Lock model for DMI scan results. Every method casts scanData to DMIBleScanData to get the serial
 * number, relying on it holding the scan data passed to the constructor.
 */
public class ScannedDMIDevice extends DLDevice implements EnrollableDevice {

    /**
     * Package-private, so only code in com.prirevel.devices.models can build one from a
     * DMIBleScanData.
     */
    ScannedDMIDevice(DMIBleScanData bleScanData) {
        super(bleScanData);
    }

    /**
     * Asynchronous: returns at once after queuing connect. The continuation gets OKAY after
     * disconnect, or the status carried by the DmiStackRuntimeException of the step that failed.
     */
    @Override
    public void identify(final DanaDevice.Continuation mCallback) throws DmiStackRuntimeException {
        this.mCallback = mCallback;

        //connect to device
        Dmi_AfiClient.connect(((DMIBleScanData) scanData).getDmiSerialNumber(), new Dmi.BasicContinuation() {
            @Override
            public void run(int rv) {

                try {
                    // A non-OK rv throws DmiStackRuntimeException, so nothing below runs and the
                    // catch at the end of this callback reports the status.
                    checkDmiReturnValue(rv, "callback from dmi.Connect");

                    broadcastEvent(DLDevice.LockEvent.DmiConnected, getDeviceId());

                    // Issued from inside the connect callback, so identify only runs once the link
                    // is up.
                    Dmi_AfiClient_Device.identify(new Dmi.BasicContinuation() {
                        @Override
                        public void run(int rv) {
                            try {
                                checkDmiReturnValue(rv, "callback from dmi.identify");
                                broadcastEvent(LockEvent.IdentifiedDevice, getDeviceId());

                                //disconnect
                                Dmi_AfiClient.disconnect(new Dmi.BasicContinuation() {
                                    @Override
                                    public void run(int rv) {
                                        // The disconnect rv is only logged, never checked, so OKAY
                                        // is reported whatever disconnect returns.
                                        MLog.d("callback from dmi.disconnect");
                                        applyCallBack(DanaDevice.Status.OKAY);
                                    }
                                });

                            } catch (DmiStackRuntimeException e) {
                                // Reached when identify fails; the link opened by connect is not
                                // closed on this path.
                                broadcastErrorEvent(LockEvent.IdentifiedDevice, e, getDeviceId());
                                applyCallBack(e.getStatus());
                            }
                        }
                    });
                } catch (DmiStackRuntimeException e) {
                    // Reached when connect itself fails, yet the error is broadcast under the
                    // IdentifiedDevice tag, the same tag as an identify failure.
                    broadcastErrorEvent(LockEvent.IdentifiedDevice, e, getDeviceId());
                    applyCallBack(e.getStatus());
                }
            }
        });
    }


    /**
     * Asynchronous enrollment that ends in exactly one applyCallBack on each path shown: OKAY
     * after the server accepts the alias, Error after a failed editDevice and the deleteDevice
     * that follows it, otherwise the status of the failing step. The serial number goes to the
     * server in its colonSeparatedString form.
     */
    @Override
    public void enrollDevice(final Context context, final String alias, final DanaDevice.Continuation mCallback) {
        this.mCallback = mCallback;
        //getEnrollToken from the server
        ServerV3Async.getEnrollmentToken(context, ((DMIBleScanData) scanData).getDmiSerialNumber().colonSeparatedString(), new ServerResultHandler() {
            @Override
            public void completion(int httpResult, String responseString) {
                try {
                    // A bad HTTP result throws ServerStackRuntimeException, handled by the outer
                    // catch before any device link is opened.
                    checkHTTPReturnValue(httpResult, "callback from serverv3.getenrollmenttoken");
                    broadcastEvent(LockEvent.EkeyGotEnrollToken, getDeviceId());

                    // The server body is Base64 text. It is held in a final local so the anonymous
                    // connect callback can capture it.
                    final byte[] enrollmentToken = Base64.decode(responseString, Base64.DEFAULT);



                    //connect to device
                    Dmi_AfiClient.connect(((DMIBleScanData)scanData).getDmiSerialNumber(), new Dmi.BasicContinuation() {
                        // Connect comes only after the server has handed out a token, so a refused
                        // token request never touches the lock.
                        @Override
                        public void run(int rv) {
                            try {
                                // this will throw an exception if rv is not ok
                                checkDmiReturnValue(rv, "callback from dmi.connect");
                                broadcastEvent(DLDevice.LockEvent.DmiConnected, getDeviceId());


                                //send the enrollment token to to the device
                                Dmi_AfiClient_Authority.enroll(enrollmentToken, new Dmi.BasicArrayContinuation() {



                                    // BasicArrayContinuation passes the lock's enroll response
                                    // bytes in b alongside the return code.
                                    @Override
                                    public void run(int rv, byte[] b) {
                                        try {
                                            checkDmiReturnValue(rv, "callback from dmi.enroll");
                                            // Base64.DEFAULT wraps long output with newline
                                            // characters, so s may contain line breaks when it is
                                            // sent to the server.
                                            broadcastEvent(DLDevice.LockEvent.AuthorityEnroll, getDeviceId());
                                            // base 64-encode enroll-response as a String
                                            final String s = new String(Base64.encode(b, Base64.DEFAULT));
                                            // send enroll response to server and get enroll confirm -- token
                                            ServerV3Async.getEnrollmentConfirmationToken(context, ((DMIBleScanData) scanData).getDmiSerialNumber().colonSeparatedString(), s, new ServerResultHandler() {
                                                @Override
                                                public void completion(int httpresult, String responseString) {
                                                    try {
                                                        // Throws ServerStackRuntimeException on a bad
                                                        // result; the catch for it below disconnects before
                                                        // reporting.
                                                        checkHTTPReturnValue(httpresult, "callback from serverv3.getEnrollmentConfirmationToken");
                                                        broadcastEvent(LockEvent.GotEnrollConfirmationTokenFromServer, getDeviceId());

                                                        //get enrollment confirmation data from the server and send to device
                                                        byte[] enrollmentConfirmationToken = Base64.decode(responseString, Base64.DEFAULT);
                                                        // Same class as the imported
                                                        // Dmi_AfiClient_Authority, only fully qualified
                                                        // here. The confirmation bytes come straight from
                                                        // the server's Base64 body.
                                                        com.welviro.dmi.Dmi_AfiClient_Authority.enrollConfirm(enrollmentConfirmationToken, new Dmi.BasicContinuation() {
                                                            @Override
                                                            public void run(int rv) {
                                                                try {
                                                                    // throws exception is rv is not OK
                                                                    checkDmiReturnValue(rv, "callback from dmi.enrollConfirm");
                                                                    broadcastEvent(LockEvent.AuthorityEnrollConfirmation, getDeviceId());

                                                                    //set utc time
                                                                    Dmi_AfiClient_Time.setUtcTime((int)(System.currentTimeMillis()/1000), new Dmi.BasicContinuation() {
                                                                        // Seconds since the epoch by integer division, so
                                                                        // milliseconds are dropped: 12,999 ms gives 12.
                                                                        @Override
                                                                        public void run(int rv1) {

                                                                            //disconnect
                                                                            Dmi_AfiClient.disconnect(new Dmi.BasicContinuation() {
                                                                                @Override
                                                                                public void run(int rv) {
                                                                                    // The setUtcTime result rv1 is ignored, so a failed
                                                                                    // time set still leads here. A failed disconnect, by
                                                                                    // contrast, skips editDevice and goes to the catch
                                                                                    // below.
                                                                                    try {
                                                                                        // throws exception if rv is not OK
                                                                                        checkDmiReturnValue(rv, "callback from dmi.disconnect");
                                                                                        //after disconnect set lock alias & enrolled on server
                                                                                        MLog.i("ServerV3Async.editDevice: " + ((DMIBleScanData) scanData).getDmiSerialNumber().colonSeparatedString() + ", alias: " + alias);
                                                                                        // Runs only after the lock is disconnected; the
                                                                                        // alias is stored on the server as the last step.
                                                                                        ServerV3Async.editDevice(context, ((DMIBleScanData) scanData).getDmiSerialNumber().colonSeparatedString(), alias, new ServerResultHandler() {
                                                                                            @Override
                                                                                            public void completion(int httpresult, String responseString) {
                                                                                                try {
                                                                                                    checkHTTPReturnValue(httpresult, "callback from serverv3.editDevice");
                                                                                                    broadcastEvent(LockEvent.EditDeviceOnServer, getDeviceId());
                                                                                                    // OKAY is reported only after checkHTTPReturnValue
                                                                                                    // accepts the editDevice result.
                                                                                                    applyCallBack(DanaDevice.Status.OKAY);
                                                                                                } catch (Exception e) {
                                                                                                    // Catches any Exception, not only the server one.
                                                                                                    // The rollback below acts on the server only;
                                                                                                    // nothing is sent to the lock to undo enrollConfirm.
                                                                                                    e.printStackTrace();
                                                                                                    //if fail delete device from the server
                                                                                                    ServerV3Async.deleteDevice(context, ((DMIBleScanData) scanData).getDmiSerialNumber().colonSeparatedString(), new ServerResultHandler() {
                                                                                                        @Override
                                                                                                        public void completion(int httpresult, String responseString) {
                                                                                                            // Error is reported whatever deleteDevice returns,
                                                                                                            // because its httpresult is not checked.
                                                                                                            applyCallBack(DanaDevice.Status.Error);
                                                                                                        }
                                                                                                    });
                                                                                                }
                                                                                            }
                                                                                        });
                                                                                        //end edit device on server
                                                                                    } catch (DmiStackRuntimeException e) {
                                                                                        // Disconnect failed: its status is reported and
                                                                                        // editDevice is never called.
                                                                                        applyCallBack(e.getStatus());
                                                                                    }
                                                                                }
                                                                            });
                                                                            //end disconnect and edit device on server
                                                                        }
                                                                    });
                                                                    //end set utc time
                                                                } catch (DmiStackRuntimeException e) {
                                                                    // enrollConfirm failed: the chain ends here with
                                                                    // that status, before setUtcTime and disconnect.
                                                                    applyCallBack(e.getStatus());
                                                                }
                                                            }
                                                        });
                                                        //end sending enroll confirm to device
                                                    } catch (final ServerStackRuntimeException e) {
                                                        // e is final so the disconnect callback below can
                                                        // read its status after the link is closed.
                                                        e.printStackTrace();
                                                        // The lock is still connected from the earlier
                                                        // connect, so it is disconnected before the server
                                                        // failure is reported.
                                                        Dmi_AfiClient.disconnect(new Dmi.BasicContinuation() {
                                                            @Override
                                                            public void run(int rv) {
                                                                // Reports the server's status, not the disconnect's;
                                                                // the disconnect rv is ignored.
                                                                applyCallBack(e.getStatus());
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                            // end getting enroll confirmation token
                                        } catch (DmiStackRuntimeException e) {
                                            // Covers a failed enroll rv; the server is never asked
                                            // for a confirmation token.
                                            applyCallBack(e.getStatus());
                                        }
                                    }
                                });


                                // end sending enrollmen token to device.
                            } catch (DmiStackRuntimeException e) {
                                // Connect failed after the server issued a token; that token is
                                // simply dropped.
                                applyCallBack(e.getStatus());
                            }
                        }
                    });



                    //end connect to device (Connected to device (enrollToken gotten from server))

                } catch (ServerStackRuntimeException e) {
                    e.printStackTrace();
                    // Token request failed; no device call has been made yet, so only the status
                    // is reported.
                    applyCallBack(e.getStatus());
                }
            }

        });



        //end get enroll token from server
    }

    /**
     * Same chain as enrollDevice up to enrollConfirm, but it skips setUtcTime and disconnect and
     * calls editDevice while the link is still open. Some of its catch blocks also broadcast error
     * events that enrollDevice does not.
     */
    @Deprecated
    @Override
    public void enrollDeviceWODisconnect(final Context context, final String alias, final DanaDevice.Continuation mCallback) {

        this.mCallback = mCallback;
        //getEnrollToken from the server
        ServerV3Async.getEnrollmentToken(context, ((DMIBleScanData) scanData).getDmiSerialNumber().colonSeparatedString(), new ServerResultHandler() {
            @Override
            public void completion(int httpResult, String responseString) {
                try {
                    checkHTTPReturnValue(httpResult, "callback from serverv3.getenrollmenttoken");
                    broadcastEvent(LockEvent.EkeyGotEnrollToken, getDeviceId());

                    // Same decoding as in enrollDevice; final so the connect callback can capture
                    // it.
                    final byte[] enrollmentToken = Base64.decode(responseString, Base64.DEFAULT);



                    //connect to device
                    Dmi_AfiClient.connect(((DMIBleScanData)scanData).getDmiSerialNumber(), new Dmi.BasicContinuation() {
                        @Override
                        public void run(int rv) {
                            try {
                                // this will throw an exception if rv is not ok
                                checkDmiReturnValue(rv, "callback from dmi.connect");
                                broadcastEvent(DLDevice.LockEvent.DmiConnected, getDeviceId());


                                //send the enrollment token to to the device
                                Dmi_AfiClient_Authority.enroll(enrollmentToken, new Dmi.BasicArrayContinuation() {



                                    @Override
                                    public void run(int rv, byte[] b) {
                                        try {
                                            // Throws on a non-OK rv; the catch at the end of this
                                            // callback broadcasts an error and reports the status.
                                            checkDmiReturnValue(rv, "callback from dmi.enroll");
                                            broadcastEvent(DLDevice.LockEvent.AuthorityEnroll, getDeviceId());
                                            // base 64-encode enroll-response as a String
                                            final String s = new String(Base64.encode(b, Base64.DEFAULT));
                                            // send enroll response to server and get enroll confirm -- token
                                            ServerV3Async.getEnrollmentConfirmationToken(context, ((DMIBleScanData) scanData).getDmiSerialNumber().colonSeparatedString(), s, new ServerResultHandler() {
                                                @Override
                                                public void completion(int httpresult, String responseString) {
                                                    try {
                                                        // A bad HTTP result here ends the chain through the
                                                        // ServerStackRuntimeException catch below, without a
                                                        // disconnect.
                                                        checkHTTPReturnValue(httpresult, "callback from serverv3.getEnrollmentConfirmationToken");
                                                        broadcastEvent(LockEvent.GotEnrollConfirmationTokenFromServer, getDeviceId());

                                                        //get enrollment confirmation data from the server and send to device
                                                        byte[] enrollmentConfirmationToken = Base64.decode(responseString, Base64.DEFAULT);
                                                        // The text passed to checkDmiReturnValue below says
                                                        // "w/o disconnect", which tells this path apart from
                                                        // enrollDevice in its messages.
                                                        com.welviro.dmi.Dmi_AfiClient_Authority.enrollConfirm(enrollmentConfirmationToken, new Dmi.BasicContinuation() {
                                                            @Override
                                                            public void run(int rv) {
                                                                try {
                                                                    // throws exception is rv is not OK
                                                                    checkDmiReturnValue(rv, "callback from dmi.enrollConfirm, w/o disconnect");
                                                                    broadcastEvent(LockEvent.AuthorityEnrollConfirmation, getDeviceId());

                                                                    //set lock alias & enrolled on server, staying connected
                                                                    ServerV3Async.editDevice(context, ((DMIBleScanData) scanData).getDmiSerialNumber().colonSeparatedString(), alias, new ServerResultHandler() {
                                                                        @Override
                                                                        public void completion(int httpresult, String responseString) {
                                                                            try {

                                                                                // A failed editDevice throws here, before the
                                                                                // success broadcast and OKAY.
                                                                                checkHTTPReturnValue(httpresult, "callback from serverv3.editDevice");
                                                                                broadcastEvent(LockEvent.EditDeviceOnServer, getDeviceId());
                                                                                applyCallBack(DanaDevice.Status.OKAY);
                                                                            } catch (Exception e) {
                                                                                //if fail delete device from the server
                                                                                ServerV3Async.deleteDevice(context, ((DMIBleScanData) scanData).getDmiSerialNumber().colonSeparatedString(), new ServerResultHandler() {
                                                                                    // Error follows whatever deleteDevice returns; its
                                                                                    // httpresult is not checked.
                                                                                    @Override
                                                                                    public void completion(int httpresult, String responseString) {
                                                                                        applyCallBack(DanaDevice.Status.Error);
                                                                                    }
                                                                                });
                                                                            }
                                                                        }
                                                                    });
                                                                    //end edit device on server

                                                                } catch (DmiStackRuntimeException e) {
                                                                    // enrollConfirm failure: broadcast under
                                                                    // AuthorityEnrollConfirmation, then its status is
                                                                    // reported.
                                                                    broadcastErrorEvent(LockEvent.AuthorityEnrollConfirmation, e, getDeviceId());
                                                                    applyCallBack(e.getStatus());
                                                                }
                                                            }
                                                        });
                                                        //end sending enroll confirm to device
                                                    } catch (ServerStackRuntimeException e) {
                                                        e.printStackTrace();
                                                        // Server refused the confirmation token; its status
                                                        // is reported, and the lock is not told anything.
                                                        applyCallBack(e.getStatus());
                                                    }
                                                }
                                            });
                                            // end getting enroll confirmation token
                                        } catch (DmiStackRuntimeException e) {
                                            // Reached when enroll fails, yet it is broadcast under
                                            // the AuthorityEnrollConfirmation tag rather than
                                            // AuthorityEnroll.
                                            broadcastErrorEvent(LockEvent.AuthorityEnrollConfirmation, e, getDeviceId());
                                            applyCallBack(e.getStatus());
                                        }
                                    }
                                });


                                // end sending enrollmen token to device.
                            } catch (DmiStackRuntimeException e) {
                                // Connect failed after the token was fetched; only the status is
                                // reported, with no error event.
                                applyCallBack(e.getStatus());
                            }
                        }
                    });



                    //end connect to device (Connected to device (enrollToken gotten from server))

                } catch (ServerStackRuntimeException e) {
                    e.printStackTrace();
                    // Token request failed before any device contact, so only the server status is
                    // reported.
                    applyCallBack(e.getStatus());
                }
            }

        });



        //end get enroll token from server
    }
}
