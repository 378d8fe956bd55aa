/*
 * Supplies a communicator whose base class gets the Android main-thread scheduler, plus a shared
 * factory that builds a new instance on each build call.
 */
package se.evrato.communicator;

import rx.android.schedulers.AndroidSchedulers;

public class Communicator extends AbsCommunicator {

    public static final Factory<Communicator> FACTORY = new Factory<Communicator>() {
        @Override
        public Communicator build() {
            return new Communicator();
        }
    };

    public Communicator() {
        super(AndroidSchedulers.mainThread());
    }

}
