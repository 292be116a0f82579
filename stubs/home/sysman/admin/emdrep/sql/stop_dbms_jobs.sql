-- Stand-in for the script that stops the repository's DBMS jobs, run through SQL*Plus (the
-- SQLPlusEngine stand-in) in the repository owner's schema. The stand-in database runs no jobs.
BEGIN
  NULL;
END;
/
