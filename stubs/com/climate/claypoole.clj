;; Stand-in for the thread-pool library com.climate.claypoole, which no registry here serves: only
;; the functions this project calls, on a plain java.util.concurrent fixed thread pool.
(ns com.climate.claypoole
  (:refer-clojure :exclude [future-call])
  (:import [java.util.concurrent Callable ExecutorService Executors ThreadFactory]))

(defn threadpool
  "A fixed pool of n threads named name-1, name-2, ..., daemon threads when daemon is true."
  [n & {:keys [name daemon]}]
  (let [counter (atom 0)]
    (Executors/newFixedThreadPool
     n (reify ThreadFactory
         (newThread [_ runnable]
           (doto (Thread. runnable (str name "-" (swap! counter inc)))
             (.setDaemon (boolean daemon))))))))

(defn future-call
  "Runs f on pool; the returned java.util.concurrent.Future works with future-cancel."
  [^ExecutorService pool f]
  (.submit pool ^Callable f))
