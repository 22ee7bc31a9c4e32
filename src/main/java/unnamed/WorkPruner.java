/*
 * Cancels stored work chains inside one database transaction, choosing ids by mode: mode 0 takes
 * the cancelable ids, any other mode takes every id.
 */
package unnamed;

import androidx.work.impl.WorkDatabase;

import java.util.ArrayList;
import java.util.Iterator;

public final class WorkPruner extends WorkRunnable {
	public final int mode;
	public final WorkContext owner;

	public WorkPruner(final WorkContext owner, final int mode) {
		super();
		this.mode = mode;
		this.owner = owner;
	}

	@Override
	public final void runWork() {
		final WorkContext owner = this.owner;
		switch (mode) {
			case 0: {
				final WorkDatabase db = owner.database;
				db.beginTransaction();

				try {
					ArrayList ids = ((Registry) db.workSpecDao()).getCancelableIds();
					Iterator it = ids.iterator();
					while (it.hasNext()) {
						Object current = it.next();
						String id = (String) current;
						WorkRunnable.cancelWorkChain(owner, id);
					}

					// Marked successful only after every chain is cancelled; an exception skips
					// this, so endTransaction rolls the batch back.
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}

				// This mode reschedules the remaining work afterwards.
				SchedulerUtils.scheduleWork(owner.configuration, owner.database, owner.schedulers);
				break;
			}
			default: {
				final WorkDatabase db = owner.database;
				db.beginTransaction();
				try {
					// Other modes cancel every stored id and do not reschedule.
					ArrayList ids = ((Registry) db.workSpecDao()).getAllIds();
					Iterator it = ids.iterator();
					while (it.hasNext()) {
						Object current = it.next();
						String id = (String) current;
						WorkRunnable.cancelWorkChain(owner, id);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				break;
			}
		}
	}
}
