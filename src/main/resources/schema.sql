-- The tables of the analysis scheduler and of the migrations; safe to run again on an existing database.
CREATE TABLE IF NOT EXISTS projects (
  id INT PRIMARY KEY,
  name VARCHAR(255),
  repository_path VARCHAR(1024) NOT NULL,
  analysis_destination VARCHAR(1024) NOT NULL);

-- status: 1 scheduled, 2 running, 0 done, 3 failed, 4 stop requested
CREATE TABLE IF NOT EXISTS analysis_control (
  project_id INT PRIMARY KEY REFERENCES projects (id),
  status INT NOT NULL,
  analysis_path VARCHAR(1024));

-- One row; the scheduler reads it when it starts.
CREATE TABLE IF NOT EXISTS scheduler_settings (
  max_concurrent_analyses INT NOT NULL);
INSERT INTO scheduler_settings SELECT 2 WHERE NOT EXISTS (SELECT * FROM scheduler_settings);

CREATE TABLE IF NOT EXISTS analyses (
  id INT PRIMARY KEY,
  analysistype INT NOT NULL,
  resultdir VARCHAR(1024));

CREATE TABLE IF NOT EXISTS warnings (
  id INT PRIMARY KEY,
  analysis INT NOT NULL REFERENCES analyses (id));

CREATE TABLE IF NOT EXISTS migrations (
  id VARCHAR(64) PRIMARY KEY);
