create table if not exists t_user (
    id bigint auto_increment primary key,
    f_name varchar(100),
    f_birthday date,
    f_info varchar(1000),
    f_orgid varchar(50),
    f_orgname varchar(100),
    f_depid varchar(50),
    f_depname varchar(100),
    f_operatorid varchar(50),
    f_operator varchar(100)
);
