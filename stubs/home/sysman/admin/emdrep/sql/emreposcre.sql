-- Stand-in for the repository creation script, run through SQL*Plus (the SQLPlusEngine
-- stand-in) as SYS: @emreposcre.sql <home> <owner> <password> <temporary tablespace> <OFF>.
-- It makes the repository owner and the repository's view user.
CREATE USER &2 IDENTIFIED BY &3 TEMPORARY TABLESPACE &4;
CREATE USER MGMT_VIEW IDENTIFIED BY mgmt_view TEMPORARY TABLESPACE &4;
