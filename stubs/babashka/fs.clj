;; Stand-in for the file-system library babashka.fs, which no registry here serves: only the
;; function this project calls.
(ns babashka.fs
  (:require [clojure.java.io :as io]))

(defn delete-tree
  "Deletes the file or directory tree at path; true when it existed, nil when it did not."
  [path]
  (let [root (io/file path)]
    (when (.exists root)
      (doseq [f (reverse (file-seq root))]
        (io/delete-file f))
      true)))
