package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's algo context: the data sets made while it is open are closed with it.
 */
public class AlgoContext implements AutoCloseable {

    private static final ThreadLocal<AlgoContext> CURRENT = new ThreadLocal<>();

    private final List<DataSet> dataSets = new ArrayList<>();
    private final AlgoContext outer = CURRENT.get();

    AlgoContext() {
        CURRENT.set(this);
    }

    static void register(DataSet dataSet) {
        if (CURRENT.get() != null) {
            CURRENT.get().dataSets.add(dataSet);
        }
    }

    @Override
    public void close() {
        dataSets.forEach(DataSet::close);
        CURRENT.set(outer);
    }
}
