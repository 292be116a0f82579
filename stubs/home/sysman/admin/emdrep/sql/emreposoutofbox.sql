-- Stand-in for the script that sets up the repository's out-of-box jobs, run through SQL*Plus
-- (the SQLPlusEngine stand-in) as the repository owner: @emreposoutofbox.sql <home> <owner>.
-- It reads the repository variables (e-mail settings) of the home.
@&1/sysman/admin/emdrep/sql/repos_vars.sql
