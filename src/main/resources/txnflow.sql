-- Table txnflow: one row for each stored graph of a tier and transaction.
CREATE TABLE IF NOT EXISTS txnflow
(
	tier text NOT NULL,
	txn text NOT NULL,
	edges text NOT NULL,
	tiermap text
);
