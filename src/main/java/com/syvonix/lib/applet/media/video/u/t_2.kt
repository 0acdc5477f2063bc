package u

interface t_2
