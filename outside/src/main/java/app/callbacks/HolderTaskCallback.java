/*
 * Base for callbacks that pass their outcome to a ResultHolder through deliver; the constructor
 * rejects a null holder.
 */
package app.callbacks;

import api.ResultHolder;
import common.Checks;

abstract class HolderTaskCallback extends ResultCallbacks {

  private final ResultHolder holder;

  HolderTaskCallback(ResultHolder resultHolder) {
    holder = Checks.checkNotNull(resultHolder, "Holder must not be null");
  }

  final void deliver(Object result) {
    holder.set(result);
  }
}
