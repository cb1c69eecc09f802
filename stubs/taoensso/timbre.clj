;; Stand-in for the logging library taoensso.timbre, which no registry here serves: only the macros
;; this project calls. Each prints the level, the calling namespace and its arguments to stderr.
(ns taoensso.timbre
  (:require [clojure.string :as str]))

(defn log! [level ns-name message]
  (binding [*out* *err*]
    (println level (str "[" ns-name "]") message)))

(defmacro trace [& args] `(log! "TRACE" ~(str *ns*) (str/join " " [~@args])))
(defmacro debug [& args] `(log! "DEBUG" ~(str *ns*) (str/join " " [~@args])))
(defmacro info [& args] `(log! "INFO" ~(str *ns*) (str/join " " [~@args])))
(defmacro warn [& args] `(log! "WARN" ~(str *ns*) (str/join " " [~@args])))
(defmacro error [& args] `(log! "ERROR" ~(str *ns*) (str/join " " [~@args])))
(defmacro infof [fmt & args] `(log! "INFO" ~(str *ns*) (format ~fmt ~@args)))
